/*
 * Loads every business area from the vv_ixvinix_business_area view and returns them as the payload
 * of a server response. readBusinessAreas takes a pooled connection and runs the fixed query. It
 * maps each row through readBusinessArea into a list, then hands the list to a response that
 * carries the request's ID back.
 */
package de.galvevel.ixvinix.service.businessarea;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.entity.businessarea.BusinessArea;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BusinessAreaService {

	private static final String READ_BUSINESS_AREAS_SQL = " SELECT business_area_id\n"
                                                             + "      , business_area_name\n"
                                                             + "      , business_area_description\n"
                                                             + "      , icon_id\n"
                                                             + "      , business_area_sorting\n"
                                                             + "   FROM vv_ixvinix_business_area\n"
                                                             + "  ORDER BY business_area_sorting, business_area_name\n";
   
   /**
    * Maps only the current row, so the caller must already have moved the cursor with next(). A
    * NULL business_area_id or icon_id comes back as 0, because getLong returns 0 for SQL NULL.
    */
   private static BusinessArea readBusinessArea(ResultSet resultSet) throws SQLException {
      BusinessArea businessArea = new BusinessArea();
      businessArea.setBusinessAreaId(resultSet.getLong("business_area_id"));
      businessArea.setBusinessAreaName(resultSet.getString("business_area_name"));
      businessArea.setBusinessAreaDescription(resultSet.getString("business_area_description"));
      businessArea.setIconId(resultSet.getLong("icon_id"));
      businessArea.setBusinessAreaSorting(resultSet.getString("business_area_sorting"));
      return businessArea;
   }

   public static ServerResponse readBusinessAreas(ServerRequest serverRequest) throws Exception {

      ServerResponse serverResponse = new ServerResponse();
      // Echoing the request ID lets the caller match this response to its request.
      serverResponse.setRequestId(serverRequest.getRequestId());

      List<BusinessArea> businessAreas = new ArrayList<>();

      // The connection and statement close when this block ends, and the list is complete by then.
      try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);
           PreparedStatement preparedStatement = conn.prepareStatement(READ_BUSINESS_AREAS_SQL);
         ) {

         ResultSet resultSet = preparedStatement.executeQuery();
         while(resultSet.next()) {
            BusinessArea businessArea = readBusinessArea(resultSet);
            businessAreas.add(businessArea);
         }
      }

      // An empty view gives an empty list, not an error. Entries keep the query order: by sorting
      // first, then by name.
      serverResponse.setPayloadByObject(businessAreas);
      return serverResponse;
   }
}
