/*
 * Lists, fetches and answers remote questions over HTTP by building paths under the connection's
 * base URL, sending them through the shared `RemoteWorkHttp` exchange and passing each response to
 * the matching `RemoteQuestionProtocol` validator. Long polls use a separate client cloned from
 * the exchange's client with a longer read timeout. Closing this object closes only the wrapped
 * exchange.
 */
package cn.ralnolor.xiaozhi;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

/** Question polling, detail reads and answer submission over the remote work connection. */
final class RemoteQuestionHttp implements AutoCloseable {
    final RemoteWorkHttp wire;
    /**
     * Built with `newBuilder`, so it shares the exchange client's configuration and connection
     * pool and needs no separate close.
     */
    final OkHttpClient watch;

    RemoteQuestionHttp(RemoteWorkConnection connection) throws Exception {
        wire = new RemoteWorkHttp(connection);
        watch = wire.http.newBuilder()
                .readTimeout(12L, TimeUnit.SECONDS).build();
    }

    RemoteQuestionProtocol.Page pull(long cursor, boolean wait, RemoteReportPoll.Token token)
            throws Exception {
        // A negative cursor is refused before any request is made. The `Page` constructor then
        // also rejects a `next_cursor` below this value.
        if (cursor < 0) throw new IllegalArgumentException("问题游标无效");
        HttpUrl.Builder url = wire.connection.base.newBuilder().addPathSegment("questions")
                .addQueryParameter("after", Long.toString(cursor))
                .addQueryParameter("limit", "25");
        // Only long polls ask the server to hold for 10 seconds; the 12-second read timeout on
        // `watch` leaves room for the reply to arrive after that hold.
        if (wait) url.addQueryParameter("wait", "10");
        return new RemoteQuestionProtocol.Page(wire.exchange(url.build(), null, token,
                524288, wait ? watch : wire.http),
                wire.connection.installationId, cursor);
    }

    RemoteQuestionProtocol.Question get(String questionId, RemoteReportPoll.Token token) throws Exception {
        // The question id is checked by `hashId` before it becomes a path segment.
        HttpUrl url = wire.connection.base.newBuilder().addPathSegment("questions")
                .addPathSegment(RemoteWorkProtocol.hashId(questionId)).build();
        return new RemoteQuestionProtocol.Question(wire.exchange(url, null, token,
                524288, wire.http),
                wire.connection.installationId);
    }

    JSONObject send(JSONObject body, RemoteReportPoll.Token token) throws Exception {
        HttpUrl url = wire.connection.base.newBuilder().addPathSegment("question-answers").build();
        // The response is accepted only if it names the same installation, task, question, request
        // id and revision as `body`.
        return RemoteQuestionProtocol.receipt(wire.exchange(url, body, token,
                524288, wire.http), body);
    }

    /**
     * Looks up a receipt by the request id of an earlier submission. The original request body is
     * needed so the response can be checked against it.
     */
    JSONObject receipt(JSONObject body, RemoteReportPoll.Token token) throws Exception {
        HttpUrl url = wire.connection.base.newBuilder().addPathSegment("question-answers")
                .addPathSegment(RemoteWorkProtocol.uuid(body.getString("request_id"))).build();
        return RemoteQuestionProtocol.receipt(wire.exchange(url, null, token,
                524288, wire.http), body);
    }

    @Override
    public void close() { wire.close(); }
}
