/*
 * Turns a validated question, an optional local answer receipt, a local sending flag and the
 * current time in seconds into display fields. `section` groups the result as "history",
 * "progress" or "pending", and `uncertain` flags a receipt whose status is not recognised. Checks
 * run in priority order: server final states, then expiry, then the receipt, then the server's
 * submitted state, then local sending.
 */
package cn.ralnolor.xiaozhi;

import org.json.JSONObject;

/** Derives a user-facing question lifecycle from server state and local receipt. */
final class RemoteQuestionPresentation {
    final RemoteQuestionProtocol.Question question;
    final String section, status, detail;
    final boolean answered, uncertain;

    private RemoteQuestionPresentation(RemoteQuestionProtocol.Question q, String section,
                                       String status, String detail, boolean answered, boolean uncertain) {
        question = q; this.section = section; this.status = status; this.detail = detail;
        this.answered = answered; this.uncertain = uncertain;
    }

    static RemoteQuestionPresentation of(RemoteQuestionProtocol.Question q, JSONObject receipt,
                                         boolean sending, long nowSeconds) throws Exception {
        // This is the only outcome with `answered` true.
        if (q.state.equals("answered")) return new RemoteQuestionPresentation(q, "history",
                "已回答", "原对话已收到你的回答", true, false);
        if (q.state.equals("closed")) return new RemoteQuestionPresentation(q, "history",
                "已结束", "这条问题已关闭，无需再回答", false, false);
        // A question expiring exactly now already counts as over; for example, expires 1000 with
        // now 1000 goes to history.
        if (q.expires <= nowSeconds) return new RemoteQuestionPresentation(q, "history",
                "已过期", "这条问题已结束，原回答记录仍保留", false, false);
        // A receipt overrides the question's server state while the question is still live.
        if (receipt != null) {
            String status = receipt.getString("status");
            // A "sending" receipt counts as sending only while a send is in progress. Otherwise it
            // falls through to the uncertain result, as "unknown" does.
            if (status.equals("sending") && sending) return new RemoteQuestionPresentation(q,
                    "progress", "正在发送", "正在把回答发到电脑，请稍候", false, false);
            if (status.equals("accepted")) return new RemoteQuestionPresentation(q, "progress",
                    "已提交", "服务器已收到，等待电脑接收", false, false);
            if (status.equals("claimed")) return new RemoteQuestionPresentation(q, "progress",
                    "电脑已接收", "正在把回答交给原对话", false, false);
            if (status.equals("delivered")) return new RemoteQuestionPresentation(q, "progress",
                    "已送达", "回答已交给原对话，等待继续处理", false, false);
            if (status.equals("failed")) return new RemoteQuestionPresentation(q, "progress",
                    "发送失败", "回答已保留，可以查看发送状态", false, false);
            return new RemoteQuestionPresentation(q, "progress", "接收待确认",
                    "请查看发送状态，回答不会自动重复提交", false, true);
        }
        // Reached only without a receipt, for example when the answer was sent from elsewhere.
        if (q.state.equals("submitted")) return new RemoteQuestionPresentation(q, "progress",
                "已提交", "正在等待原对话接收", false, false);
        if (sending) return new RemoteQuestionPresentation(q, "progress", "正在发送",
                "正在核对问题并提交你的回答", false, false);
        // Fallback for a live pending question; `canAnswer` decides between answering on the phone
        // and pointing to the computer.
        return new RemoteQuestionPresentation(q, "pending", q.canAnswer ? "待你回答" : "需在电脑回答",
                q.canAnswer ? "选择一个选项，或用自己的话回答" : "手机可以查看这条问题，请在电脑继续回答",
                false, false);
    }
}
