package de.galvevel.ixvinix.service.setbatchnextstartdate;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.galvevel.ixvinix.db.DB;
import de.galvevel.ixvinix.entity.setbatchnextstartdate.SetBatchNextStartDateRequestPayload;
import de.galvevel.ixvinix.json.JsonMapper;
import de.galvevel.ixvinix.log.Log;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

public class SetBatchNextStartDateService {

	private static final String CLASS = "SETBATCHNEXTSTARTDATESERVICE";

	/**
	 * This is the handler of the setBatchNextStartDate server request
	 * 
	 * @param serverRequest The Server call information
	 * @return A standard empty OK response
	 * @throws Exception In case of SQL error
	 */
	public static ServerResponse setBatchNextStartDate(ServerRequest serverRequest)
			throws Exception {
		Integer requestId = serverRequest.getRequestId();
		String command = serverRequest.getCommand();

		SetBatchNextStartDateRequestPayload setNxtStDtPayload = serverRequest
				.getPayload(SetBatchNextStartDateRequestPayload.class);
		Log.writeInfo(CLASS, command, "payload: " + JsonMapper.toJson(setNxtStDtPayload));

		long batchId = setNxtStDtPayload.getBatchId();

		Log.writeInfo(CLASS, command, "batch with id: " + batchId);
		setBatchNextStartDT(batchId);

		return ServerResponse.emptyResponse(requestId);
	}

	/**
	 * Calculate the next start date time for the action chain from the values stored in the BATCH table of SQTS
	 * @param sqtsBatchID The Batch to be set
	 * @throws Exception In case of SQL error
	 */
	public static void setBatchNextStartDT(long sqtsBatchID) throws Exception {
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);
				PreparedStatement setBatchNextStartDTSelect = conn.prepareStatement("SELECT frequency,day_offset,time_offset,TRUNC_DATE(GREATEST(?, start_from_dt)) start_from_dt,is_enabled FROM vv_sqts_batch WHERE sqts_batch_id = ?");
				PreparedStatement setBatchNextStartDTUpdate = conn.prepareStatement("UPDATE vv_sqts_batch SET is_enabled = 'N' WHERE sqts_batch_id = ?");
				PreparedStatement setBatchNextStartDTInsert = conn.prepareStatement("INSERT INTO ixvinix_batch_next_run (batch_id, start_dt) VALUES (?, ?)");
				PreparedStatement setBatchNextStartDTDelete = conn.prepareStatement("DELETE FROM ixvinix_batch_next_run WHERE batch_id = ?");
				) {
			setBatchNextStartDTSelect.setTimestamp(1, DB.now());
			setBatchNextStartDTSelect.setLong(2, sqtsBatchID);

			try (ResultSet rsBatchInfo = setBatchNextStartDTSelect.executeQuery();) {
				// If no batch row is found, nothing is deleted, written or committed.
				if (rsBatchInfo.next()) {
					String frequency = rsBatchInfo.getString("frequency");
					long dayOffset = rsBatchInfo.getLong("day_offset");
					long timeOffset = rsBatchInfo.getLong("time_offset");
					Timestamp startFromDT = rsBatchInfo.getTimestamp("start_from_dt");
					char isEnabled = rsBatchInfo.getString("is_enabled").charAt(0);

					ZoneId zoneId = ZoneId.systemDefault();
					Timestamp nextStartDT = null;

					// The old next-run row is removed first, so a batch has at most one row. A
					// null result leaves it with none.
					setBatchNextStartDTDelete.setLong(1, sqtsBatchID);
					setBatchNextStartDTDelete.execute();

					// An enabled minute interval of zero gets no next start date; the batch is disabled instead.
					if ("INTERVAL_MINUTE".equals(frequency) && dayOffset == 0 && isEnabled == 'Y') {
						// An interval of zero minutes would make the modulo in calcNextStartDate
						// divide by zero. A disabled batch returns null before that step.
						setBatchNextStartDTUpdate.setLong(1, sqtsBatchID);
						setBatchNextStartDTUpdate.executeUpdate();
					} else {
						nextStartDT = SetBatchNextStartDateService.calcNextStartDate(frequency, timeOffset, dayOffset, startFromDT, isEnabled, DB.now(), zoneId);
						if (nextStartDT != null) {
							setBatchNextStartDTInsert.setLong(1, sqtsBatchID);
							setBatchNextStartDTInsert.setTimestamp(2, nextStartDT);
							setBatchNextStartDTInsert.execute();
						}
					}

					conn.commit();

					Log.writeInfo(CLASS, "afterUpdate", String.format("Job %s next scheduled at: %s",
							sqtsBatchID, nextStartDT == null ? "null" : nextStartDT.toString()));
				}
			}
		}
	}

	/**
	 * Calculate the Next Start time based on a given data-set
	 * @param frequency The schedule
	 * @param timeOffset The start within the day
	 * @param dayOffset The offset within the frequency
	 * @param startFromDT The time to start scanning for the next run
	 * @param isEnabled Enabled flag from the batch
	 * @param now The current time to start scanning (Used if the startFromDT is not here)
	 * @param zoneId The time zone used for the calculation
	 * @return The Next start time or NULL if nothing is to be run
	 */
	protected static Timestamp calcNextStartDate(String frequency, long timeOffset, long dayOffset,
			Timestamp startFromDT, char isEnabled, Timestamp now, ZoneId zoneId) {
		if (startFromDT == null) startFromDT = now;
		
		Instant startFromInstant = startFromDT.toInstant();
		Instant nextStartInstant = null;
		Instant nowInstant = now.toInstant();

		LocalDateTime startFromLDT = startFromDT.toLocalDateTime();
		// The Timestamp's wall-clock fields are read as local time in zoneId. The caller passes
		// the system default zone.
		ZonedDateTime startFromZDT = ZonedDateTime.of(startFromLDT, zoneId);
		ZonedDateTime nowZDT = ZonedDateTime.of(now.toLocalDateTime(), zoneId);

		// Scanning starts from the later of now and startFromDT.
		ZonedDateTime startAfter = nowZDT.isBefore(startFromZDT) ? startFromZDT : nowZDT;

		// Any frequency not handled below also leaves the result null.
		if ("ONCE".equals(frequency) || isEnabled == 'N') {
			nextStartInstant = null;
		} else if ("DAILY".equals(frequency)) {
			// timeOffset is minutes after midnight, from 0 to 1439. For example, 90 gives 01:30.
			LocalTime timeOffsetLT = LocalTime.ofSecondOfDay(timeOffset * 60);

			ZonedDateTime nextStart = startAfter;
			ZonedDateTime firstDay = nextStart;
			do {
				int zoneOffset1 = firstDay.getOffset().getTotalSeconds();
				nextStart = firstDay.withHour(timeOffsetLT.getHour()).withMinute(timeOffsetLT.getMinute())
						.withSecond(0).withNano(0);
				firstDay = nextStart.plus(1, ChronoUnit.DAYS);
				int zoneOffset2 = firstDay.getOffset().getTotalSeconds();
				firstDay = firstDay.plus(-zoneOffset2 + zoneOffset1, ChronoUnit.SECONDS);
				nextStartInstant = nextStart.toInstant();
			} while (!(nextStartInstant.isAfter(startFromInstant) && nextStartInstant.isAfter(nowInstant)));
		} else if ("WEEKLY".equals(frequency)) {
			LocalTime timeOffsetLT = LocalTime.ofSecondOfDay(timeOffset * 60);

			ZonedDateTime nextStart = startAfter;
			// Weeks begin on Sunday. dayOffset counts days after Sunday, so 0 is Sunday and 3 is
			// Wednesday.
			ZonedDateTime firstDay = nextStart.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
			do {
				nextStart = firstDay.plus(dayOffset, ChronoUnit.DAYS);
				nextStart = nextStart.withHour(timeOffsetLT.getHour()).withMinute(timeOffsetLT.getMinute())
						.withSecond(0).withNano(0);
				firstDay = firstDay.plus(7, ChronoUnit.DAYS);
			} while (!(nextStart.isAfter(startFromZDT) && nextStart.isAfter(nowZDT)));
			nextStartInstant = nextStart.toInstant();
		} else if ("MONTHLY".equals(frequency)) {
			LocalTime timeOffsetLT = LocalTime.ofSecondOfDay(timeOffset * 60);

			ZonedDateTime nextStart = startAfter;
			ZonedDateTime firstDay = nextStart.with(TemporalAdjusters.firstDayOfMonth());
			do {
				long daysInMonth = firstDay.range(ChronoField.DAY_OF_MONTH).getMaximum();
				// dayOffset is the 1-based day of the month. A value past the month's length runs
				// into the next month, so 31 in April gives 1 May.
				nextStart = firstDay.plus(dayOffset - 1, ChronoUnit.DAYS);
				nextStart = nextStart.withHour(timeOffsetLT.getHour()).withMinute(timeOffsetLT.getMinute())
						.withSecond(0).withNano(0);
				// Adding the month's length always moves firstDay to the 1st of the following
				// month.
				firstDay = firstDay.plus(daysInMonth, ChronoUnit.DAYS);
			} while (!(nextStart.isAfter(startFromZDT) && nextStart.isAfter(nowZDT)));
			nextStartInstant = nextStart.toInstant();
		} else if ("INTERVAL_MINUTE".equals(frequency)) {
			// Starts come on a grid of dayOffset-minute steps counted from midnight, shifted by
			// timeOffset minutes. Example: an interval of 15 and an offset of 5 at 10:37:20 gives
			// a second of day of 38240 and a remainder of 440. The start first lands on 10:35:00,
			// which is not after 10:37:20, so one step moves it to 10:50:00.
			int secondOfDay = startAfter.toLocalTime().toSecondOfDay();
			
			int intervalSeconds = (int) dayOffset * 60;
			int offsetSecond = (int) timeOffset * 60;
			
			int modulo = secondOfDay % intervalSeconds;

			ZonedDateTime nextStart = startAfter.plusSeconds(offsetSecond - modulo);
			
			while(!nextStart.isAfter(startAfter)) {
				nextStart = nextStart.plusSeconds(intervalSeconds);
			}

			// The step is computed in whole seconds, so any nanoseconds carried over from
			// startAfter are dropped here.
			nextStartInstant = Instant.from(nextStart.withNano(0));
		}

		return nextStartInstant == null ? null : Timestamp.from(nextStartInstant);
	}

}
