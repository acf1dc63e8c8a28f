/*
 * Validates one JSON page of report events against the cursor the caller requested, and builds a
 * coordinator Page from it. The three-argument form also requires every report to belong to the
 * verified installation.
 */
package cn.ralnolor.xiaozhi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteWorkWire {
	static RemoteWorkCoordinator.Page page(JSONObject object, String requested,
		String verified) throws Exception {
		RemoteWorkProtocol.uuid(verified);
		RemoteWorkCoordinator.Page page = page(object, requested);
		// A single mismatching report rejects the whole page.
		for (RemoteWorkProtocol.Report report : page.reports)
			if (!report.installationId.equals(verified))
				throw new IllegalArgumentException("任务与已认证电脑不符");
		return page;
	}

	static RemoteWorkCoordinator.Page page(JSONObject object, String requested)
		throws Exception {
		RemoteWorkProtocol.version(object, "protocol_version");
		// Cursors must rise strictly from requested up to at most next_cursor; for requested 5 and
		// next 9, cursors 6 then 9 pass, while 6, 6 or a cursor of 10 fail.
		long after = Long.parseLong(requested);
		long next = RemoteWorkProtocol.seconds(object, "next_cursor");
		JSONArray events = object.getJSONArray("events");
		if (events.length() > 100 || !(object.get("has_more") instanceof Boolean))
			throw new IllegalArgumentException("任务分页无效");
		List<RemoteWorkProtocol.Report> reports = new ArrayList<>();
		long previous = after;
		for (int index = 0; index < events.length(); index += 1) {
			JSONObject event = events.getJSONObject(index);
			long cursor = RemoteWorkProtocol.seconds(event, "cursor");
			if (cursor <= previous || cursor > next)
				throw new IllegalArgumentException("任务游标顺序无效");
			reports.add(new RemoteWorkProtocol.Report(event.getJSONObject("report")));
			previous = cursor;
		}
		boolean more = object.getBoolean("has_more");
		// A page may not move the cursor backwards, and a page claiming more must carry events and
		// advance next past requested, so a caller looping on has_more always progresses.
		if (next < after || more && (events.length() == 0 ||
			next == after)) throw new IllegalArgumentException("任务分页未推进");
		return new RemoteWorkCoordinator.Page(reports, Long.toString(next), more);
	}
}
