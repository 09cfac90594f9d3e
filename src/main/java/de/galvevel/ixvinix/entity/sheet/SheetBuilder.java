package de.galvevel.ixvinix.entity.sheet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public class SheetBuilder {

	public static enum Format {
		FORMAT_EXECUTE, FORMAT_EXPORT, FORMAT_DELETE
	}

	private final Connection connection;

	public SheetBuilder(Connection connection) throws SQLException, IOException {
		this.connection = connection;
	}

	public Sheet build(long sheetId, Format format) throws SQLException, IOException {
		throw new UnsupportedOperationException();
	}

	public Sheet buildForAction(long actionId, Format format, Timestamp refDate) throws SQLException, IOException {
		throw new UnsupportedOperationException();
	}

	public List<Sheet> buildByFolderId(Long folderId) throws SQLException, IOException {
		throw new UnsupportedOperationException();
	}

	public Sheet fillDefaultValues(Sheet sheet) throws SQLException, IOException {
		throw new UnsupportedOperationException();
	}

	public static Sheet getSheetForAction(Sheet sheet, Long actionId) {
		throw new UnsupportedOperationException();
	}
}
