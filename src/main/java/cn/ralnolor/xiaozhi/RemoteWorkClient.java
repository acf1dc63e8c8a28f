/*
 * Keeps a local, persisted inbox of remote task reports and of the commands sent back for them:
 * follow-up replies and report-reading requests. Reports arrive through ingest with a sync cursor.
 * They are merged into insertion-ordered entries, trimmed, and indexed so each task key points at
 * its newest report. Commands are created by enqueue, moved to sending by beginSend and settled by
 * receipt. Every mutation writes the full JSON snapshot through Store, and if that save throws,
 * the previous in-memory values are put back before rethrowing. Replies need a select, preview,
 * confirm sequence tied together by a revision counter.
 */
package cn.ralnolor.xiaozhi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A null installationId makes the client unscoped, so it shows every report; otherwise it filters
 * by installation and by the chosen receive tasks.
 */
final class RemoteWorkClient{
    /**
     * These interfaces supply time, persistence and request ids; the two-argument constructor
     * provides a clock reading epoch seconds.
     */
    interface Clock{ long seconds(); }
    interface Store{ String load() throws Exception; void save(String value) throws Exception; }
    interface Ids{ String next(); }
    /**
     * Upper bound accepted when loading entries from a snapshot; runtime trimming works from
     * RECENT_REPORTS instead.
     */
    private static final int MAX_STORED_REPORTS = 770;
    /**
     * Count of newest reports kept by trimReports; more survive when they are selected, the
     * notification target, the newest of an included task, or the target of an open command.
     */
    private static final int RECENT_REPORTS = 128;
    /**
     * restore rejects more than this, and once it is reached, enqueue must evict a closed
     * read_report request before adding another.
     */
    private static final int MAX_PENDING = 128;
    /**
     * Holds one stored report plus per-user flags; report is replaced in place when a newer copy
     * with the same key arrives, and analysis holds a read_report result for this event.
     */
    static final class Entry{
        volatile boolean read;
        volatile boolean listened;
        volatile boolean archived;
        boolean notified;
        RemoteWorkProtocol.Report report;
        RemoteWorkProtocol.Analysis analysis;
        Entry(RemoteWorkProtocol.Report report){ this.report=report; }
    }
    /**
     * Pairs a command with its status, which moves from queued to sending and then to accepted,
     * delivered, failed or unknown; code carries the receipt's reason code.
     */
    static final class Pending{
        final RemoteWorkProtocol.Command command;
        String status;
        String code="";
        Pending(RemoteWorkProtocol.Command command, String status){ this.command=command; this.status=status; }
        /**
         * Checks run in order, so a failed follow-up shows its reason before any generic text; for
         * read_report, any unlisted status such as unknown gets the last line of that block.
         * Example: a submit_followup delivered with code native_queue_accepted gets its own text,
         * while delivered with any other code falls through to the Receipt label.
         */
        String label(){
            if(command.action.equals("submit_followup") && status.equals("failed")) return failureLabel(code);
            if("queued".equals(status)) return "正在等待发送";
            if("sending".equals(status)) return "正在发送；尚未确认接收";
            if(command.action.equals("read_report")){
                if(status.equals("accepted")) return "汇报请求已接收，等待真实分析结果";
                if(status.equals("delivered")) return "事件绑定分析已就绪，尚未代表手机播放";
                if(status.equals("failed")) return "汇报请求未完成，请查看分析状态";
                return "分析回执未知，等待核对；未重复请求";
            }
            if(command.action.equals("submit_followup") && status.equals("delivered")
                    && code.equals("native_queue_accepted")) return "已送达原任务队列，尚未确认 AI 开始";
            return new RemoteWorkProtocol.Receipt(command,status).label();
        }
    }
    /**
     * Target-changed codes are tested first, then the exact matches, then the native_queue_
     * prefix; anything else, including an empty code, gets the generic no-resend text.
     */
    static String failureLabel(String code){
        if("task_busy_or_stale".equals(code) || "stale_task_event".equals(code)
                || "bound_target_rejected".equals(code))
            return "未送达：原任务目标已更新或暂不可接收。内容已保留，请核对最新报告后再提交。";
        if("workbench_disabled".equals(code))
            return "未送达：电脑端任务回传已关闭。内容已保留。";
        if("expired_before_dispatch".equals(code))
            return "未送达：电脑未在有效期内领取。内容已保留。";
        if(code.startsWith("native_queue_"))
            return "未送达：电脑暂时无法连接原对话队列。内容已保留。";
        return "未送达：发送失败，内容已保留；不会自动重发。";
    }
    /**
     * A reviewed follow-up awaiting confirmation: targetKey and revision pin it to the selection
     * at preview time, and requestId is filled once confirm has queued it.
     */
    static final class Draft{
        final String targetKey;
        final String text;
        final long revision;
        String requestId="";
        Draft(String targetKey, String text, long revision){
            this.targetKey=targetKey; this.text=text; this.revision=revision;
        }
    }

    /**
     * Keyed by report key. Insertion order matters: list and trimReports break finishedAt ties by
     * it, and rebuildLatest lets a later entry win a tie.
     */
    private final LinkedHashMap<String,Entry> entries=new LinkedHashMap<>();
    /**
     * Keyed by request id in creation order; latestCommand, latestFollowup and recoverableFollowup
     * take the last matching value.
     */
    private final LinkedHashMap<String,Pending> pending=new LinkedHashMap<>();
    /**
     * Maps a task key to the key of that task's newest report; it is rebuilt after every load or
     * merge and used by isLatest to gate replies.
     */
    private final HashMap<String,String> latest=new HashMap<>();
    /**
     * Maps a report key to the request id of its most recent read_report command, so readReport
     * can reuse an open request.
     */
    private final HashMap<String,String> readRequests=new HashMap<>();
    private final Store store; private final Ids ids; private final Clock clock;
    private final String installationId; private RemoteWorkDirectory directory; private Set<String> receiveTasks;
    /**
     * cursor is the last accepted sync position and selected is the chosen report key or empty;
     * notificationTarget is the key passed with the last committed batch, and the next trim
     * protects it.
     */
    private String cursor="0",selected="",notificationTarget="";
    /**
     * revision rises on every selection change, stop and preview; confirm accepts a draft only if
     * nothing has bumped it since.
     */
    private long revision; private Draft draft;
    /**
     * Epoch milliseconds become whole seconds, the unit used for command expiry.
     */
    RemoteWorkClient(Store store, Ids ids) throws Exception { this(store,ids,()->System.currentTimeMillis()/1000); }
    RemoteWorkClient(Store store, Ids ids, Clock clock) throws Exception { this(store, ids, clock, null); }
    /**
     * State is loaded before the constructor returns, so a corrupt snapshot makes construction
     * throw.
     */
    RemoteWorkClient(Store store, Ids ids, Clock clock, String installationId) throws Exception { this.store=store; this.ids=ids; this.clock=clock; this.installationId=installationId;
        restore(store.load()); }
    private void restore(String value) throws Exception{
        // An absent or empty stored value leaves a fresh client with cursor 0.
        if(value==null||value.isEmpty()) return;
        JSONObject root=new JSONObject(value); if(root.getInt("format")!=1) throw new IllegalArgumentException("本地任务记录版本不兼容");
        JSONArray array=root.getJSONArray("entries");
        if(array.length()>MAX_STORED_REPORTS)
            throw new IllegalArgumentException("本地任务记录超限");
        for(int i=0;i<array.length();i++){
            JSONObject item=array.getJSONObject(i); Entry entry=new Entry(new RemoteWorkProtocol.Report(item.getJSONObject("report")));
            entry.read=item.optBoolean("read"); entry.listened=item.optBoolean("listened");
            entry.archived=item.optBoolean("archived");
            entry.notified=item.optBoolean("notified");
            // An analysis must belong to the same event as its report, otherwise the whole load
            // fails.
            if(item.has("analysis")){ entry.analysis=new RemoteWorkProtocol.Analysis(item.getJSONObject("analysis")); if(!entry.analysis.eventId.equals(entry.report.eventId)) throw new IllegalArgumentException("本地分析结果目标不符"); }
            entries.put(entry.report.key(),entry);
        }
        JSONObject latestObject=root.getJSONObject("latest"); Iterator<String> keys=latestObject.keys();
        while(keys.hasNext()){ String task=keys.next(), key=latestObject.getString(task);
            // Each stored pointer must name an existing entry of the same task; rebuildLatest at
            // the end recomputes the map anyway, so this only validates the snapshot.
            if(!entries.containsKey(key)||!entries.get(key).report.taskKey().equals(task))
                throw new IllegalArgumentException("本地任务目标无效");
            latest.put(task,key); }
        JSONArray commands=root.getJSONArray("pending");
        if(commands.length()>MAX_PENDING) throw new IllegalArgumentException("本地发送记录超限");
        for(int i=0;i<commands.length();i++){ JSONObject item=commands.getJSONObject(i);
            // A missing adapter_id means codex, which matches snapshot writing that field only for
            // other adapters.
            RemoteWorkProtocol.Command command=RemoteWorkProtocol.Command.from(
                    item.getJSONObject("command"), item.optString("adapter_id","codex"));
            // A request that was queued or in flight when saved cannot be known to be unsent, so
            // it reloads as unknown; beginSend only proceeds from queued, so it is not sent again
            // automatically.
            String status=item.getString("status"); if(Arrays.asList("queued","sending").contains(status)) status="unknown";
            if(!Arrays.asList("accepted","delivered","failed","unknown").contains(status)) throw new IllegalArgumentException("本地回执无效");
            Pending record=new Pending(command,status); record.code=item.has("code")?
                    RemoteWorkProtocol.string(item,"code",128):""; pending.put(command.requestId,record);
            // Rebuilds the report-to-request index; a later stored command for the same report
            // overwrites an earlier one.
            if(command.action.equals("read_report")) readRequests.put(commandKey(command),command.requestId);
        }
        // Directory and receive choices are loaded only when scoped; an unscoped client drops
        // them, and its next save omits them.
        if(scoped() && root.has("conversation_directory"))
            directory=new RemoteWorkDirectory(root.getJSONObject("conversation_directory"),installationId);
        if(scoped()&&root.has("receive_tasks")){
            JSONArray saved=root.getJSONArray("receive_tasks");
            if(saved.length()>512) throw new IllegalArgumentException("接收对话数量超限");
            receiveTasks=new LinkedHashSet<>();
            for(int i=0;i<saved.length();i++){ Object task=saved.get(i);
                // Each saved id passes through RemoteWorkProtocol.hashId; a non-string element, or
                // an id that repeats after that, rejects the load.
                if(!(task instanceof String) || !receiveTasks.add(RemoteWorkProtocol.hashId((String)task)))
                    throw new IllegalArgumentException("保存的接收对话无效"); }
        }
        // The saved cursor goes through the static validator and defaults to 0 when missing.
        cursor=cursor(root.optString("cursor","0")); rebuildLatest();
    }
    /**
     * Builds installation/adapter/task/event; enqueue, beginSend and receipt use this string to
     * look up the target entry, treating it as equal to that report's key().
     */
    private static String commandKey(RemoteWorkProtocol.Command command){
        return command.installationId+"/"+command.adapterId+"/"+command.taskId+"/"+command.eventId;
    }
    // skippedPending is left out of the stored snapshot (a request about to be evicted)
    private String snapshot(Pending skippedPending) throws Exception{
        JSONObject root=new JSONObject().put("format",1).put("cursor",cursor);
        JSONArray items=new JSONArray(), commands=new JSONArray();
        for(Entry entry:entries.values())
            items.put(new JSONObject().put("report",entry.report.json()).put("read",entry.read).put("listened",entry.listened)
                    .put("archived",entry.archived).put("notified",entry.notified)
                    .put("analysis",entry.analysis==null?null:entry.analysis.json()));
        for(Pending value:pending.values()) if(value!=skippedPending){
            JSONObject item=new JSONObject().put("command",value.command.json())
                    .put("status",value.status).put("code",value.code);
            if(!value.command.adapterId.equals("codex")) item.put("adapter_id",value.command.adapterId);
            commands.put(item);
        }
        if(directory!=null)
            root.put("conversation_directory",directory.json());
        if(receiveTasks!=null) root.put("receive_tasks",new JSONArray(receiveTasks));
        return root.put("entries",items).put("latest",new JSONObject(latest)).put("pending",commands).toString();
    }
    /**
     * Writes the full snapshot; each caller rolls back its own changes when this throws.
     */
    private void save() throws Exception{ store.save(snapshot(null)); }
    /**
     * Drops the loaded collections, the directory and the receive choices, then reloads from the
     * given snapshot; selection and draft are untouched, and cursor changes only if restore sets
     * it.
     */
    private void reset(String snapshot) throws Exception{
        entries.clear(); pending.clear(); latest.clear(); readRequests.clear(); directory=null;
        receiveTasks=null; restore(snapshot);
    }
    boolean scoped(){ return installationId!=null; }
    synchronized boolean hasConversationDirectory(){ return directory!=null; }
    /**
     * Accepts a directory only for this installation. On first use the receive set is seeded with
     * the rows marked defaultReceive; an existing set is kept as it is, even if it names tasks the
     * new directory lacks.
     */
    synchronized void updateDirectory(RemoteWorkDirectory next) throws Exception{
        if(!scoped()|| !installationId.equals(next.installationId))
            throw new RemoteWorkCoordinator.Problem(RemoteWorkCoordinator.Failure.TARGET);
        Set<String> initial=receiveTasks; if(initial==null){ initial=new LinkedHashSet<>();
            for(RemoteWorkDirectory.Conversation row:next.rows.values())
                if(row.defaultReceive) initial.add(row.taskId); }
        saveSubscriptions(next,initial);
    }
    /**
     * Directory rows come first, then tasks seen only in this installation's stored reports, then
     * chosen receive tasks, each added once. Rows missing from the directory get a short
     * placeholder title and false for both flags, which needs task ids of at least eight
     * characters.
     */
    synchronized List<RemoteWorkDirectory.Conversation> conversations(){
        Map<String,RemoteWorkDirectory.Conversation> rows=new LinkedHashMap<>();
        if(directory!=null) rows.putAll(directory.rows);
        for(Entry entry:entries.values()) if((!scoped()||installationId.equals(entry.report.installationId))&&!rows.containsKey(entry.report.taskId))
            rows.put(entry.report.taskId,new RemoteWorkDirectory.Conversation(entry.report.taskId,
                    shortTitle(entry.report.taskId),false,false));
        if(receiveTasks!=null) for(String task:receiveTasks) if(!rows.containsKey(task))
            rows.put(task,new RemoteWorkDirectory.Conversation(task,shortTitle(task),false,false));
        return new ArrayList<>(rows.values());
    }
    /**
     * Returns a copy, and an unset receive set reads as empty.
     */
    synchronized Set<String> receiveTasks(){ return receiveTasks==null?new LinkedHashSet<>():new LinkedHashSet<>(receiveTasks); }
    /**
     * Replaces the receive set only if every id is among the currently listed conversations, so a
     * choice made from an older list is refused; the current directory is kept.
     */
    synchronized void receiveOnly(Set<String> next) throws Exception{
        if(!scoped()) throw new IllegalStateException("请先配置任务服务器");
        if(next.size()>512) throw new IllegalArgumentException("接收对话数量超限");
        Set<String> known=new HashSet<>(); for(RemoteWorkDirectory.Conversation row:conversations()) known.add(row.taskId);
        if(!known.containsAll(next)) throw new IllegalArgumentException("对话目录已变化，请重新选择");
        saveSubscriptions(directory,new LinkedHashSet<>(next));
    }
    /**
     * Swaps in both values, persists them, and restores the old ones if the save fails. After a
     * successful save, a selection that is no longer visible is cleared along with its draft.
     */
    private void saveSubscriptions(RemoteWorkDirectory nextDirectory, Set<String> nextReceive) throws Exception{
        RemoteWorkDirectory previousDirectory=directory; Set<String> previousReceive=receiveTasks;
        directory=nextDirectory; receiveTasks=nextReceive;
        try{ save(); }catch(Exception e){ directory=previousDirectory; receiveTasks=previousReceive; throw e; }
        if(!selected.isEmpty()&&selected()==null){ selected=""; draft=null; revision++; }
    }
    /**
     * An unscoped client receives every task; a scoped client with no receive set yet receives
     * none.
     */
    synchronized boolean receives(String taskId){ return !scoped()||(receiveTasks!=null&&receiveTasks.contains(taskId)); }
    synchronized boolean includes(RemoteWorkProtocol.Report report){ return (!scoped()||installationId.equals(report.installationId))&&receives(report.taskId); }
    synchronized boolean canReply(RemoteWorkProtocol.Report report){
        // Only the codex adapter takes replies. A scoped client also needs a directory row for the
        // task with canReply set, so with no directory nothing is replyable.
        if(!includes(report)||!report.adapterId.equals("codex")) return false;
        if(!scoped()) return true;
        RemoteWorkDirectory.Conversation row=directory==null?null:directory.rows.get(report.taskId);
        return row!=null&&row.canReply;
    }
    synchronized String conversationTitle(String taskId, String sourceTitle){
        RemoteWorkDirectory.Conversation row=directory==null?null:directory.rows.get(taskId);
        return row!=null?row.title:sourceTitle;
    }
    synchronized String title(RemoteWorkProtocol.Report report){
        if(!scoped()) return report.sourceLabel();
        // Uses the directory row's title when present; otherwise it uses the source label plus the
        // first eight characters of the task id.
        return conversationTitle(report.taskId,report.sourceLabel()+" 对话 · "+report.taskId.substring(0,8));
    }
    String target(RemoteWorkProtocol.Report report){ return report.target(title(report)); }
    private static String shortTitle(String taskId){ return "Codex 对话 · "+taskId.substring(0,8); }
    /**
     * Caps a batch at 100 reports and skips the save when there is nothing new, then returns the
     * keys that still need a notification.
     */
    synchronized List<String> ingest(List<RemoteWorkProtocol.Report> reports, String nextCursor) throws Exception{
        // Calls the static validator, not the getter, so a malformed cursor throws before anything
        // changes.
        cursor(nextCursor);
        // Both cursors have at most 18 digits, so parseLong cannot overflow: 999999999999999999 is
        // below Long.MAX_VALUE. Equal cursors pass.
        if(Long.parseLong(nextCursor)<Long.parseLong(cursor))
            throw new IllegalArgumentException("任务同步游标回退，未覆盖记录");
        if(reports.size()>100) throw new IllegalArgumentException("单次任务同步超限");
        // The previous notificationTarget is passed along, so the report last used for a
        // notification survives this batch's trim.
        if(!reports.isEmpty()||!nextCursor.equals(cursor)) commitReports(reports,nextCursor,notificationTarget,false);
        return pendingNotices();
    }
    /**
     * Re-adds a report that was notified but is no longer stored, marked notified so it is not
     * announced again; the cursor is kept, and the report's own key is protected from trimming.
     */
    synchronized void restoreNotifiedReport(RemoteWorkProtocol.Report report) throws Exception{
        if(!includes(report)||entries.containsKey(report.key())) return;
        commitReports(Collections.singletonList(report),cursor,report.key(),true);
    }
    private void commitReports(List<RemoteWorkProtocol.Report> reports, String nextCursor,
                               String target, boolean initialNotified) throws Exception{
        // Rejects a batch in which one event id would map to two report keys, whether against
        // stored entries or within the batch.
        Map<String,String> identities=new HashMap<>();
        for(Entry value:entries.values()) identities.put(value.report.eventId,value.report.key());
        for(RemoteWorkProtocol.Report report:reports){
            String previous=identities.put(report.eventId,report.key());
            if(previous!=null&&!previous.equals(report.key()))
                throw new IllegalArgumentException("任务事件身份不一致");
        }
        // Entries are changed in place, so both the map contents and each replaced report object
        // are remembered for rollback.
        LinkedHashMap<String,Entry> originalEntries=new LinkedHashMap<>(entries);
        Map<Entry,RemoteWorkProtocol.Report> originalReports=new HashMap<>();
        String originalCursor=cursor;
        try{
            for(RemoteWorkProtocol.Report report:reports){
                Entry entry=entries.get(report.key());
                if(entry==null){
                    Entry created=new Entry(report);
                    created.notified=initialNotified; entries.put(report.key(),created);
                }else{
                    if(!originalReports.containsKey(entry))
                        originalReports.put(entry,entry.report);
                    entry.report=report;
                }
            }
            // The cursor moves only together with the stored reports, and notificationTarget
            // changes only after the save succeeds.
            trimReports(target); rebuildLatest(); cursor=nextCursor; save();
            notificationTarget=target;
        }catch(Exception e){
            // Restoring the map also brings back entries that trimming removed.
            entries.clear(); entries.putAll(originalEntries);
            for(Map.Entry<Entry,RemoteWorkProtocol.Report> original:originalReports.entrySet())
                original.getKey().report=original.getValue();
            cursor=originalCursor; rebuildLatest(); throw e;
        }
    }
    // Keeps the newest reports, the newest report of each received task, and any report still referenced
    private void trimReports(String initialTarget){
        if(entries.size()<=RECENT_REPORTS) return;
        Set<String> retain=new HashSet<>();
        retain.add(selected); retain.add(initialTarget);
        // Requests not yet delivered or failed keep their target report.
        for(Pending value:pending.values()) if(!value.status.equals("delivered")&&!value.status.equals("failed"))
            retain.add(commandKey(value.command));
        List<Entry> newest=new ArrayList<>(entries.values());
        Collections.reverse(newest);
        Collections.sort(newest,(a,b)->Long.compare(b.report.finishedAt,a.report.finishedAt));
        Set<String> visibleTasks=new HashSet<>();
        for(int index=0;index<newest.size();index++){
            RemoteWorkProtocol.Report report=newest.get(index).report;
            boolean firstVisibleTask=scoped()&&includes(report)
                    &&visibleTasks.add(report.taskKey());
            if(index<RECENT_REPORTS||firstVisibleTask) retain.add(report.key());
        }
        entries.keySet().retainAll(retain);
    }
    synchronized List<String> pendingNotices(){
        List<String> result=new ArrayList<>();
        // A key qualifies when its report is visible, terminal, unread and not yet notified, in
        // entries insertion order.
        for(Entry value:entries.values()) if(includes(value.report)&&value.report.terminal()&&!value.read&&!value.notified) result.add(value.report.key());
        return result;
    }
    synchronized void notified(String key) throws Exception{ Entry entry=require(key);
        // An already notified entry returns without a save.
        if(entry.notified) return; entry.notified=true;
        try{ save(); }catch(Exception e){ entry.notified=false; throw e; } }
    synchronized void markListened(String key) throws Exception{
        // A missing or already listened key is ignored rather than reported, and listening also
        // marks the report read.
        Entry entry=entries.get(key); if(entry==null||entry.listened) return;
        boolean oldRead=entry.read, oldListened=entry.listened;
        entry.listened=true; entry.read=true;
        try{ save(); }catch(Exception e){
            entry.read=oldRead; entry.listened=oldListened; throw e; }
    }
    /**
     * Archives and marks read every visible terminal report that is neither archived nor listened
     * to; on a failed save, only the flags this call changed are reverted.
     */
    synchronized void markAllReportsRead() throws Exception{
        List<Entry> changed=new ArrayList<>(), readChanged=new ArrayList<>();
        for(Entry entry:list()) if(entry.report.terminal()
                &&!entry.archived&&!entry.listened){ changed.add(entry);
            if(!entry.read) readChanged.add(entry); entry.read=true; entry.archived=true; }
        if(changed.isEmpty()) return;
        try{ save(); }catch(Exception e){
            for(Entry entry:changed) entry.archived=false;
            for(Entry entry:readChanged) entry.read=false; throw e; }
    }
    synchronized List<Entry> history(){
        List<Entry> result=list();
        // Drops the report that newest() returns. The stable sort then moves reports neither
        // listened to nor archived ahead of the rest and keeps newest-first order within each
        // group.
        if(!result.isEmpty()) result.remove(0);
        Collections.sort(result,(a,b)->Boolean.compare(a.listened||a.archived,
                b.listened||b.archived));
        return result;
    }
    synchronized Entry newestUnheard(){
        // Scans newest first, so the result is the most recent terminal report neither listened to
        // nor archived.
        for(Entry entry:list()) if(entry.report.terminal()&&!entry.listened
                &&!entry.archived) return entry;
        return null;
    }
    /**
     * Marks the report read and persists before switching, so a failed save leaves the selection
     * unchanged.
     */
    synchronized void select(String key) throws Exception{ Entry entry=requireVisible(key);
        boolean oldRead=entry.read; entry.read=true;
        try{ save(); }catch(Exception e){ entry.read=oldRead; throw e; }
        selectForPlayback(key); }
    /**
     * Changes the selection without touching read state; reselecting the current key keeps its
     * draft and revision.
     */
    synchronized void selectForPlayback(String key){
        requireVisible(key);
        if(selected.equals(key)) return;
        selected=key; draft=null; revision++;
    }
    /**
     * Only the latest report of a replyable task can be answered. The draft is stored and revision
     * bumped before the empty check, so blank input still discards the previous draft and then
     * throws.
     */
    synchronized Draft preview(String text){
        Entry entry=requireVisible(selected);
        if(!canReply(entry.report))
            throw new IllegalStateException("此对话仅接收报告，未开放回复");
        if(!isLatest(entry.report))
            throw new IllegalStateException("任务目标已更新，请重新选择当前报告");
        // The trimmed text goes through RemoteWorkProtocol.text with a limit of 8000.
        draft=new Draft(selected,RemoteWorkProtocol.text(text.trim(),8000),++revision);
        if(draft.text.isEmpty()) throw new IllegalArgumentException("请先说出或输入下一步任务");
        return draft;
    }
    /**
     * Requires the exact draft object from the last preview with no revision bump since, then
     * rechecks reply rights and latest status because reports may have arrived in between.
     */
    synchronized Pending confirm(Draft candidate) throws Exception{
        if(candidate==null||candidate!=draft||candidate.revision!=revision
                ||!candidate.targetKey.equals(selected))
            throw new IllegalStateException("目标或内容已变化，请重新核对");
        Entry entry=requireVisible(candidate.targetKey);
        if(!canReply(entry.report))
            throw new IllegalStateException("此对话仅接收报告，未开放回复");
        if(!isLatest(entry.report))
            throw new IllegalStateException("任务目标已过期，请重新查看当前任务");
        // A second confirm of the same draft returns its existing command instead of queueing
        // another.
        if(!candidate.requestId.isEmpty())
            return pending.get(candidate.requestId);
        Pending value=enqueue(entry.report,"submit_followup",candidate.text);
        candidate.requestId=value.command.requestId;
        return value;
    }
    synchronized Pending readReport() throws Exception{ return readReport(false); }
    synchronized Pending readReport(boolean force) throws Exception{ return readReport(selected,force); }
    /**
     * An existing request is reused unless it failed, or unless force is set and it was delivered.
     * Example: forcing with an accepted or unknown request returns that request, while forcing
     * with a delivered one queues a new request.
     */
    synchronized Pending readReport(String key, boolean force) throws Exception{
        Entry entry=requireVisible(key);
        Pending old=pending.get(readRequests.get(key));
        if(old!=null&&!old.status.equals("failed")&&(!force||!old.status.equals("delivered"))) return old;
        // The old analysis is cleared so analysisLabel reports the new request's progress; it is
        // restored if queueing fails.
        RemoteWorkProtocol.Analysis oldAnalysis=entry.analysis; entry.analysis=null;
        try{ Pending value=enqueue(entry.report,"read_report",""); readRequests.put(key,value.command.requestId); return value; }
        catch(Exception e){ entry.analysis=oldAnalysis; throw e; }
    }
    private Pending enqueue(RemoteWorkProtocol.Report report, String action, String contentText) throws Exception{
        // Follow-ups are deduplicated: a non-failed command with the same target, action and text
        // is returned instead, whereas read_report always creates a new command.
        if(!action.equals("read_report")) for(Pending value:pending.values())
            if(commandKey(value.command).equals(report.key())&&value.command.action.equals(action)&&value.command.text.equals(contentText)&&!value.status.equals("failed")) return value;
        Pending evicted=null;
        // When the queue is full, the first closed read_report request in insertion order is
        // evicted; if there is none, nothing is queued.
        if(pending.size()>=MAX_PENDING){
            for(Pending value:pending.values()) if(closedReportRequest(value)){ evicted=value; break; }
            if(evicted==null) throw new IllegalStateException("回传记录已满，未重复发送");
        }
        long now=clock.seconds();
        // Expiry is 300 seconds after creation, and beginSend checks it.
        Pending value=new Pending(new RemoteWorkProtocol.Command(ids.next(),report,action,contentText,now,now+300),"queued");
        if(pending.containsKey(value.command.requestId)) throw new IllegalStateException("请求标识重复");
        pending.put(value.command.requestId,value);
        // The snapshot already leaves out the evicted request, and memory drops it only after the
        // save succeeds, so a failed save leaves both collections as they were.
        try{ store.save(snapshot(evicted)); }catch(Exception e){ pending.remove(value.command.requestId); throw e; }
        if(evicted!=null){ String evictedId=evicted.command.requestId, evictedKey=commandKey(evicted.command);
            // The read index entry is removed only if it still points at the evicted request.
            pending.remove(evictedId); if(evictedId.equals(readRequests.get(evictedKey))) readRequests.remove(evictedKey); }
        return value;
    }
    private static boolean closedReportRequest(Pending value){
        return value.command.action.equals("read_report")&&
                (value.status.equals("delivered")||value.status.equals("failed"));
    }

    /**
     * Returns false for a missing or not-queued request. A command whose target is gone or hidden,
     * a follow-up whose report is no longer the selected, latest, replyable one, or an expired
     * command is marked failed and persisted before throwing. Example: with expiresAt 1300, a call
     * at second 1300 fails it.
     */
    synchronized boolean beginSend(String requestId) throws Exception{
        Pending value=pending.get(requestId);
        if(value==null||!value.status.equals("queued")) return false;
        Entry entry=entries.get(commandKey(value.command));
        if(entry==null||!includes(entry.report)||(value.command.action.equals("submit_followup")
                &&(!selected.equals(entry.report.key())||!isLatest(entry.report)||!canReply(entry.report)))){
            value.status="failed"; try{ save(); }catch(Exception e){ value.status="queued"; throw e; } throw new IllegalStateException("目标已变化，未发送，请重新选择");
        }
        if(clock.seconds()>=value.command.expiresAt){
            value.status="failed"; try{ save(); }catch(Exception e){ value.status="queued"; throw e; } throw new IllegalStateException("回传有效期已过，请重新核对后提交");
        }
        value.status="sending";
        // If this save fails, the status stays unknown rather than queued, so beginSend will not
        // hand the same request out again.
        try{ save(); }catch(Exception e){ value.status="unknown"; throw e; }
        return true;
    }
    /**
     * A receipt for a closed read_report request that eviction already removed is ignored instead
     * of being rejected as unmatched.
     */
    synchronized void receipt(Pending value, RemoteWorkProtocol.Receipt receipt) throws Exception{
        if(value.command.requestId.equals(receipt.requestId)
                &&closedReportRequest(value)&&!pending.containsKey(receipt.requestId)) return;
        receipt(receipt);
    }
    /**
     * The receipt must match a stored request on installation, task and event before anything else
     * is checked.
     */
    synchronized void receipt(RemoteWorkProtocol.Receipt receipt) throws Exception{
        Pending value=pending.get(receipt.requestId);
        if(value==null||!value.command.installationId.equals(receipt.installationId)
                ||!value.command.taskId.equals(receipt.taskId)
                ||!value.command.eventId.equals(receipt.eventId))
            throw new IllegalArgumentException("回执与当前目标不一致");
        boolean readReport=value.command.action.equals("read_report");
        // An analysis is allowed only on read_report receipts: a ready analysis needs delivered,
        // and any other state needs failed. A delivered read_report must also carry a ready
        // analysis.
        if(receipt.analysis!=null&&(!readReport||(receipt.analysis.state.equals("ready")?
                !receipt.status.equals("delivered"):!receipt.status.equals("failed")))
                ||(readReport&&receipt.status.equals("delivered")&&
                (receipt.analysis==null||!receipt.analysis.state.equals("ready"))))
            throw new IllegalArgumentException("汇报送达必须有真实的事件绑定分析结果");
        // Returns without saving for a repeat of the current status and code with no analysis, for
        // any receipt after delivered or failed, and for unknown after accepted.
        if((value.status.equals(receipt.status)&&value.code.equals(receipt.code)&&receipt.analysis==null)
                ||value.status.equals("delivered")||value.status.equals("failed")||
                (value.status.equals("accepted")&&receipt.status.equals("unknown"))) return;
        Entry entry=entries.get(commandKey(value.command));
        if(entry==null) throw new IllegalArgumentException("回执任务已不存在");
        String old=value.status, oldCode=value.code; RemoteWorkProtocol.Analysis oldAnalysis=entry.analysis;
        // A receipt without analysis keeps the stored one.
        value.status=receipt.status; value.code=receipt.code; if(receipt.analysis!=null) entry.analysis=receipt.analysis;
        try{ save(); }catch(Exception e){ value.status=old; value.code=oldCode; entry.analysis=oldAnalysis; throw e; }
    }
    synchronized boolean analysisFailed(Entry entry){
        // A stored analysis decides when present; otherwise the outcome depends on whether the
        // latest read request failed.
        if(entry.analysis!=null) return !entry.analysis.state.equals("ready");
        Pending value=pending.get(readRequests.get(entry.report.key()));
        return value!=null&&value.status.equals("failed");
    }
    synchronized String analysisLabel(Entry entry){
        if(entry.analysis!=null)
            return entry.analysis.state.equals("ready")?
                    (entry.listened?"已听完":"已分析，可播放"):"分析不可用";
        Pending value=pending.get(readRequests.get(entry.report.key()));
        if(value!=null&&Arrays.asList("queued","sending","accepted").contains(value.status))
            return "分析请求处理中（等待结果）";
        if(value!=null&&value.status.equals("unknown"))
            return "分析状态待核对";
        // Reached with no analysis and no queued, sending, accepted or unknown read request, which
        // includes a failed or analysis-less delivered request.
        return entry.report.analysisLabel();
    }
    synchronized void uncertain(String requestId) throws Exception{ Pending value=pending.get(requestId);
        // Moves an in-flight request to unknown through the normal receipt path, so it is checked
        // and persisted like any receipt; other statuses are left alone.
        if(value!=null&&value.status.equals("sending")) receipt(new RemoteWorkProtocol.Receipt(value.command,"unknown")); }
    /**
     * Collects requests whose outcome is still open: in flight, accepted but not finished, or
     * unknown.
     */
    synchronized List<Pending> unresolved(){ List<Pending> result=new ArrayList<>(); for(Pending value:pending.values()) if(Arrays.asList("unknown","accepted","sending").contains(value.status)) result.add(value); return result; }
    synchronized List<Entry> list(){ List<Entry> result=new ArrayList<>();
        for(Entry entry:entries.values()) if(includes(entry.report)) result.add(entry);
        // Reversing before the stable sort puts later-inserted entries first when finishedAt ties.
        Collections.reverse(result);
        Collections.sort(result,(a,b)->Long.compare(b.report.finishedAt,a.report.finishedAt));
        return result; }
    /**
     * Groups by task id alone, regardless of visibility, keeping the terminal report with a
     * non-empty summary that finished last; the later entry wins a tie.
     */
    synchronized Map<String,Entry> latestInboxReports(){
        Map<String,Entry> result=new HashMap<>();
        for(Entry entry:entries.values())
            if(entry.report.terminal()&&!entry.report.summaryText.isEmpty()){
                Entry old=result.get(entry.report.taskId);
                if(old==null||old.report.finishedAt<=entry.report.finishedAt)
                    result.put(entry.report.taskId,entry);
            }
        return result;
    }
    /**
     * Filters by task id and terminal state only, not by visibility, and orders the results like
     * list.
     */
    synchronized List<Entry> conversationReports(String taskId){
        List<Entry> result=new ArrayList<>();
        for(Entry entry:entries.values())
            if(entry.report.taskId.equals(taskId)&&entry.report.terminal())
                result.add(entry);
        Collections.reverse(result);
        Collections.sort(result,(a,b)->Long.compare(b.report.finishedAt,a.report.finishedAt));
        return result;
    }
    synchronized Entry newest(){ List<Entry> result=list(); return result.isEmpty()?null:result.get(0); }
    /**
     * For each task key, keeps the report with the largest finishedAt, and the later entry wins
     * ties. A task not yet in latest looks up a null key, which finds no entry, so its first
     * report is always taken.
     */
    private void rebuildLatest(){ latest.clear(); for(Entry entry:entries.values()){ Entry old=entries.get(latest.get(entry.report.taskKey())); if(old==null||old.report.finishedAt<=entry.report.finishedAt) latest.put(entry.report.taskKey(),entry.report.key()); } }
    synchronized Entry selected(){ return visible(selected); }
    synchronized void clearSelection(){ selected=""; draft=null; revision++; }
    synchronized boolean latestSelection(){ Entry value=selected(); return value!=null&&isLatest(value.report); }
    /**
     * Returns the last command in creation order for a received task, whatever its action or
     * status.
     */
    synchronized Pending latestCommand(){ Pending result=null; for(Pending value:pending.values()) if(receives(value.command.taskId)) result=value; return result; }
    /**
     * Finds the newest follow-up for the selected report's installation, adapter and task, and
     * returns it only if that newest one failed; an older failure followed by a later attempt is
     * not offered.
     */
    synchronized Pending recoverableFollowup(){
        Entry entry=selected(); if(entry==null) return null;
        Pending anyLatest=null;
        for(Pending value:pending.values()) if(value.command.action.equals("submit_followup")
                &&value.command.installationId.equals(entry.report.installationId)
                &&value.command.adapterId.equals(entry.report.adapterId)
                &&value.command.taskId.equals(entry.report.taskId)
                &&receives(value.command.taskId)){
            anyLatest=value;
        }
        return anyLatest!=null&&anyLatest.status.equals("failed")?anyLatest:null;
    }
    synchronized Pending latestFollowup(){
        Pending result=null;
        for(Pending value:pending.values()) if(receives(value.command.taskId)&&value.command.action.equals("submit_followup")) result=value; return result; }
    synchronized Entry get(String key){ return entries.get(key); }
    synchronized Entry visible(String key){ Entry value=entries.get(key); return value==null||!includes(value.report)?null:value; }
    synchronized List<RemoteWorkProtocol.Report> hiddenReports(){
        List<RemoteWorkProtocol.Report> result=new ArrayList<>();
        for(Entry value:entries.values()) if(!includes(value.report)) result.add(value.report);
        return result;
    }
    /**
     * A missing key and a report hidden by the receive settings throw different messages.
     */
    private Entry requireVisible(String key){ Entry value=require(key); if(!includes(value.report)) throw new IllegalStateException("该对话未启用接收，请先选择对话"); return value; }
    synchronized String cursor(){ return cursor; }
    /**
     * Discards the draft and bumps revision, so a draft handed out earlier can no longer be
     * confirmed.
     */
    synchronized void stop(){ draft=null; revision++; }
    private boolean isLatest(RemoteWorkProtocol.Report report){ return report.key().equals(latest.get(report.taskKey())); }
    private Entry require(String key){ Entry value=entries.get(key); if(value==null) throw new IllegalStateException("请先选择任务报告"); return value; }
    /**
     * Accepts 0 or up to 18 digits without a leading zero; null, empty or signed values throw.
     */
    private static String cursor(String value){ if(value==null||!value.matches("0|[1-9][0-9]{0,17}")) throw new IllegalArgumentException("任务同步游标无效"); return value; }
}
