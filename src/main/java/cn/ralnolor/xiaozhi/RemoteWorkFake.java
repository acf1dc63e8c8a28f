package cn.ralnolor.xiaozhi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the coordinator transport entirely in memory, starting with one preloaded report.
 * Public fields let a caller inject failures (fail, loseReceipt) and inspect effects (sends,
 * receipts, lastCursor). send is idempotent per request id, and reconcile returns whatever receipt
 * send stored. Memory is an in-memory Store whose save can be made to fail.
 */
final class RemoteWorkFake implements RemoteWorkCoordinator.Transport {
    final List<RemoteWorkProtocol.Report> reports = new ArrayList<>();
    final Map<String, RemoteWorkProtocol.Receipt> receipts = new HashMap<>();
    int sends;
    boolean loseReceipt;
    RemoteWorkCoordinator.Failure fail;
    String lastCursor = "";

    RemoteWorkFake() throws Exception {
        reports.add(report("demo-event-1", "codex", "demo-task-1", "completed",
                "ready", "成果：示例任务已整理。下一步：核对结果后决定是否继续。这是本机示例，没有连接电脑。"));
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; & 0xff stops negative bytes
     * from sign-extending, for example 0xAB printing as "ab".
     */
    static String digest(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte item : digest) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    /**
     * Ids are hashed, "completed" becomes "success" and "ready" becomes "preview", and other
     * states pass through unchanged.
     */
    static RemoteWorkProtocol.Report report(String event, String adapter, String task,
            String state, String summaryState, String summary) throws Exception {
        return new RemoteWorkProtocol.Report(new JSONObject().put("protocol_version", RemoteWorkProtocol.VERSION)
                .put("event_id", digest(event))
                .put("installation_id", "10000000-0000-4000-8000-000000000001")
                .put("adapter_id", adapter).put("task_id", digest(task))
                .put("state", state.equals("completed") ? "success" : state)
                .put("finished_at", 1_794_873_600L)
                .put("summary_state", summaryState.equals("ready") ? "preview" : summaryState)
                .put("summary_text", summary));
    }

    @Override
    public boolean configured() {
        return true;
    }

    @Override
    public boolean canFollowup(RemoteWorkProtocol.Report report) {
        return report.adapterId.equals("codex");
    }

    private void check() throws Exception {
        // Once fail is set, every transport call throws a Problem with that failure before doing
        // anything.
        if (fail != null) throw new RemoteWorkCoordinator.Problem(fail);
    }

    @Override
    public RemoteWorkCoordinator.Page pull(String cursor) throws Exception {
        check();
        lastCursor = cursor;
        // Returns a copy of all reports whatever the cursor is, with the report count as the next
        // cursor, so one report gives "1"; the argument is only recorded in lastCursor.
        return new RemoteWorkCoordinator.Page(new ArrayList<>(reports), "" + reports.size());
    }

    @Override
    public RemoteWorkProtocol.Receipt send(RemoteWorkProtocol.Command command) throws Exception {
        check();
        RemoteWorkProtocol.Receipt previous = receipts.get(command.requestId);
        // A repeated request id returns the stored receipt without counting another send.
        if (previous != null) return previous;
        sends++;
        RemoteWorkProtocol.Receipt receipt = new RemoteWorkProtocol.Receipt(
                command, "accepted");
        // The receipt is stored before the simulated timeout, so after a lost receipt, reconcile
        // or a retry with the same request id finds it and sends stays at 1.
        receipts.put(command.requestId, receipt);
        if (loseReceipt) throw new RemoteWorkCoordinator.Problem(RemoteWorkCoordinator.Failure.TIMEOUT);
        return receipt;
    }

    @Override
    public RemoteWorkProtocol.Receipt reconcile(RemoteWorkProtocol.Command command) throws Exception {
        check();
        return receipts.get(command.requestId);
    }

    static final class Memory implements RemoteWorkClient.Store {
        String value = "";
        boolean fail;

        @Override
        public String load() {
            return value;
        }

        @Override
        public void save(String next) throws Exception {
            // When fail is set, value keeps its previous contents.
            if (fail) throw new RemoteWorkCoordinator.Problem(RemoteWorkCoordinator.Failure.STORAGE);
            value = next;
        }
    }
}
