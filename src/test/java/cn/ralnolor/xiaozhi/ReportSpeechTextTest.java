package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The four-section form that ReportSpeechPolicy, the report reader and playback rest on. */
public class ReportSpeechTextTest {
    private static final String REPORT = "结论：发布说明已整理。\n已完成：变更列表。\n待处理：无。\n下一步：发布。";

    @Test public void sectionsNeedTheFourHeadingsInOrderEachWithABody() throws Exception {
        String[] bodies = {"发布说明已整理。", "变更列表。", "无。", "发布。"};
        assertArrayEquals(bodies, ReportSpeechText.sections(REPORT));
        // The forms an analysis writes them in: numbered, bulleted, markdown, ASCII colon, "是";
        // a heading word inside a sentence is body text.
        assertArrayEquals(new String[]{"已完成：测试通过", "文档", "无。", "是发布。"}, ReportSpeechText.sections(
                "## 结论：已完成：测试通过\n1. 已完成: 文档\n- 待处理：无。下一步是发布。"));
        assertNull(ReportSpeechText.sections("已完成：变更列表。\n结论：发布说明已整理。\n待处理：无。\n下一步：发布。"));
        assertNull(ReportSpeechText.sections("结论：发布说明已整理。\n已完成：变更列表。\n下一步：发布。"));
        assertNull(ReportSpeechText.sections("结论：发布说明已整理。\n已完成：。\n待处理：无。\n下一步：发布。"));
        assertNull(ReportSpeechText.sections("结论：发布说明已整理。\n已完成：变更列表。\n待处理：无。\n下一步是"));
        assertNull(ReportSpeechText.sections(REPORT + "\n结论：再说一遍。"));
        // The demo report of RemoteWorkFake is a legacy analysis: read whole, no section to pick.
        String demo = new RemoteWorkFake().reports.get(0).summaryText;
        assertNull(ReportSpeechText.sections(demo));
        assertEquals(demo, ReportSpeechText.forPlayback(demo, -1));
        assertEquals("", ReportSpeechText.forPlayback(demo, 0));
    }

    @Test public void playbackScriptKeepsHeadingsAndReadsOneSection() {
        assertEquals("待处理：无。", ReportSpeechText.forPlayback(REPORT, 2));
        String whole = ReportSpeechText.forPlayback("1. 结论: 发布说明已整理。 - 已完成：变更列表。待处理：无。下一步：发布。", -1);
        assertEquals(REPORT, whole);
        assertEquals("", ReportSpeechText.forPlayback(" 。\n", -1));
        assertEquals("结论已完成2", ReportSpeechText.comparable("## 结论：已完成 2。"));
    }
}
