/*
 * Turns a captured map-app screen into a departure reminder in two calls. capture() checks that
 * the screen belongs to the map app and shows the destination, then stores the destination, the
 * capture time and the duration texts it found. alarm() accepts a duration only if it came from
 * that capture, the same snapshot is still referenced within two minutes, and a fresh screen still
 * shows that duration; it then passes the numbers to TripTiming.reminder. clear() drops the
 * capture, so alarm() fails until capture() runs again.
 */
package cn.ralnolor.xiaozhi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AmapTrip {
    private String destination;
    private long observedAt;
    private JSONObject captured;

    void clear(){captured=null;}

    JSONObject capture(JSONObject source,String target,long now)
      throws Exception {
        validate(source,target);
        destination=target;
        observedAt=now;
        captured=describe(source,target,now);
        return captured;
    }

    JSONObject alarm(String snapshot,String selectedNode,int seconds,
                     String kind,String bufferText,int bufferMinutes,
                     JSONObject current,long now) throws Exception {
        // The window is inclusive. For a capture at 1,000,000 ms, a call at 1,120,000 passes,
        // while a call at 1,120,001 or at 999,999 is rejected.
        if(captured==null||!captured.getString("snapshot").equals(snapshot)
          ||now<observedAt||now-observedAt>120000L)
          throw new IllegalArgumentException("预计用时已过期，请重新读取高德路线");
        // Checks the current screen against the destination remembered from capture(), not one
        // supplied by this call.
        validate(current,destination);
        String durationText=null;
        JSONArray candidates=captured.getJSONArray("duration_candidates");
        for(int i=0;i<candidates.length();i++){
            JSONObject item=candidates.getJSONObject(i);
            // The chosen node id and seconds must match the same captured candidate, so a duration
            // taken from another node is refused.
            if(selectedNode.equals(item.getString("node"))
              &&seconds==item.getInt("seconds")){
                durationText=item.getString("text");break;
            }
        }
        if(durationText==null)
          throw new IllegalArgumentException("预计用时必须来自刚才高德页面的实际显示");
        JSONArray freshCandidates=describe(current,destination,now)
          .getJSONArray("duration_candidates");
        boolean matched=false;
        for(int i=0;i<freshCandidates.length();i++){
            JSONObject item=freshCandidates.getJSONObject(i);
            // The fresh screen is matched on seconds and text only, so the node id may differ
            // between the two screens.
            if(seconds==item.getInt("seconds")
              &&durationText.equals(item.getString("text")))
              matched=true;
        }
        if(!matched)
          throw new IllegalArgumentException("高德路线时间已变化，请重新读取并计算提醒");
        long epoch=TripTiming.reminder(kind,bufferText,
          bufferMinutes,seconds,observedAt,now);
        return new JSONObject()
          .put("alarm_epoch_ms",epoch)
          .put("alarm_local_time",local(epoch))
          .put("destination",destination)
          .put("duration_seconds",seconds)
          .put("source","高德当前可见页面").put("source_text",durationText)
          .put("observed_at",local(observedAt))
          .put("buffer_minutes",bufferMinutes)
          .put("reminder_kind",kind)
          .put("dynamic_update",false);
    }

    /**
     * Uses a node's text, or its description when the text is empty. Any text that
     * TripTiming.seconds reads as a positive duration becomes a candidate, and texts containing
     * the listed traffic words are kept separately.
     */
    private static JSONObject describe(JSONObject source,String target,
                                       long now) throws Exception {
        JSONArray candidates=new JSONArray(), traffic=new JSONArray();
        JSONArray nodes=source.getJSONArray("nodes");
        for(int i=0;i<nodes.length();i++){
            JSONObject node=nodes.getJSONObject(i);
            String text=node.optString("text");
            if(text.isEmpty()) text=node.optString("description");
            int seconds=TripTiming.seconds(text);
            if(seconds>0) candidates.put(new JSONObject()
              .put("node",node.getString("node"))
              .put("text",text).put("seconds",seconds));
            if(text.matches(".*(拥堵|缓行|畅通|红绿灯).*"))
              traffic.put(text);
        }
        return new JSONObject()
          .put("snapshot",source.getString("snapshot"))
          .put("destination",target).put("observed_at",local(now))
          .put("duration_candidates",candidates)
          .put("traffic_text",traffic)
          .put("message","按已选择路线的可见文本选择用时，不能把多个备选路线或班次间隔混淆。路况只代表当前显示，未来拥堵未核实时应明确未知。设提醒前需明确用户当次选择的提醒方式和提前分钟数。");
    }

    private static void validate(JSONObject source,String target)
      throws Exception {
        if(!AmapLinks.PACKAGE.equals(source.optString("package")))
          throw new IllegalArgumentException("请先打开高德的目的地路线或导航页面");
        if(target.trim().isEmpty())
          throw new IllegalArgumentException("请先明确目的地");
        // Whitespace is removed from both sides before the substring test, and each node's text
        // and description are joined first, so a target of "West Gate" matches a node reading "to
        // WestGate".
        String expected=target.replaceAll("\\s", "");
        JSONArray nodes=source.getJSONArray("nodes");
        for(int i=0;i<nodes.length();i++){
            JSONObject node=nodes.getJSONObject(i);
            String text=(node.optString("text")
              +node.optString("description")).replaceAll("\\s", "");
            if(text.contains(expected)) return;
        }
        throw new IllegalArgumentException("高德当前页面未显示这个目的地，请先核对路线");
    }

    private static String local(long epoch){
        // Formats the time in the device's default time zone.
        SimpleDateFormat format=new SimpleDateFormat(
          "yyyy-MM-dd HH:mm:ss",Locale.ROOT);
        return format.format(new Date(epoch));
    }
}
