/*
 * Opens the remote work screen with directMode returning true.
 */
package cn.ralnolor.xiaozhi;

public final class RemoteDirectActivity extends RemoteWorkActivity {
    @Override protected boolean directMode() { return true; }
}
