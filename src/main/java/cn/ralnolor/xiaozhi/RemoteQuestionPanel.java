/*
 * Shows the remote questions the app receives in three collapsible sections: waiting for an
 * answer, in progress, and handled history. It opens a question in an editor dialog where the user
 * picks options, types or dictates answers, then sends them through a confirmation dialog or as a
 * follow-up message. Everything reads through `owner` (its store, reports and presentation).
 * `render()` is the single refresh point that rebuilds the list and re-syncs whichever dialogs are
 * open. Drafts are written back to the store on every text change, on dismiss, on pause and on
 * state save, so closing or rotating keeps what was typed.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/** Lists remote questions by section and lets the user draft, check and send answers. */
final class RemoteQuestionPanel {
private final Activity activity;
/**
 * `root` is the panel's outer view for the host to place; `rows` holds only the section cards and
 * is cleared and rebuilt by `render`.
 */
final RemoteQuestions owner; final LinearLayout root; private final LinearLayout rows; private final TextView status; private final TextView latestStatus;
/**
 * At most one editor is tracked at a time; `confirmation` and `supplementEditor` are child dialogs
 * of it and are dismissed together with it.
 */
private RemoteQuestionDialog editor; private TextView editorStatus; private RemoteQuestionDialog confirmation;
/**
 * `opened` is the question shown in the editor, and `inputs` holds one answer box per item in the
 * same order as its items, so index i of `texts()` matches item i.
 */
private RemoteQuestionProtocol.Question opened; private final List<EditText> inputs=new ArrayList<>();
/**
 * `editorActions` collects option and dictate buttons so `render` can enable or disable them as a
 * group; `voice` is the one live dictation dialog or null.
 */
private final List<Button> editorActions=new ArrayList<>(); private final RemoteDictationDialog.Target foreground; private RemoteDictationDialog voice;
/**
 * `signature` is the fingerprint of the last built list; `noticeKey` is a question key from a
 * notification still waiting to be found in the store.
 */
private String signature=""; private String noticeKey=""; private TextView confirmationStatus; private Button supplement;
/**
 * `expanded` holds the ids of open sections; `pendingRows` keeps the last rendered pending list so
 * counts and single-open can avoid re-querying.
 */
private RemoteQuestionDialog supplementEditor; private final Set<String> expanded=new HashSet<>(); private List<RemoteQuestionPresentation> pendingRows=Collections.emptyList();
/**
 * Pending and progress start expanded and history starts collapsed.
 */
RemoteQuestionPanel(Activity activity, RemoteQuestions owner, RemoteDictationDialog.Target foreground) { this.activity=activity; this.owner=owner; this.foreground=foreground; root=column(); expanded.add("pending"); expanded.add("progress");
  TextView title=label("待你回答",21); title.setTypeface(null,Typeface.BOLD); LinearLayout top=PhoneUi.row(activity); top.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
  // The sync button only asks `owner` to replay; the view updates when `owner` later calls
  // `render`.
  Button refresh=PhoneUi.button(activity,"同步问题",false); refresh.setTextSize(13); refresh.setPadding(PhoneUi.dp(activity,10),PhoneUi.dp(activity,8),PhoneUi.dp(activity,10),PhoneUi.dp(activity,8)); refresh.setTag("question-refresh"); refresh.setContentDescription("同步问题"); top.addView(refresh,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); refresh.setOnClickListener(view->owner.replay()); root.addView(top);
  root.addView(secondary("选择、打字或口述，核对后再发送")); latestStatus=label("",15); latestStatus.setTag("question-latest-status"); root.addView(latestStatus); rows=column(); root.addView(rows); status=secondary(""); status.setTag("question-sync-status"); root.addView(status); }
 LinearLayout column(){ return PhoneUi.column(activity);} TextView label(String s,int size){ return PhoneUi.label(activity,s,size,PhoneUi.INK);} TextView secondary(String s){ return PhoneUi.label(activity,s,13,PhoneUi.MUTED);} Button button(LinearLayout parent,String s){ Button b=PhoneUi.button(activity,s,false); PhoneUi.add(parent,b,8); return b;}
 // Only 64-character lowercase hex question keys are accepted from notifications.
 void notice(String key){ if(key!=null&&key.matches("[0-9a-f]{64}")){ noticeKey=key; render(); } }
 /**
  * Any exception or linkage error while building replaces the sync line with a generic unavailable
  * message, leaving the previous rows in place.
  */
 void render(){try{ PhoneUi.text(status,owner.status+(noticeKey.isEmpty()?"":"\n正在查找此通知对应的问题"));
  // The three groups are pre-seeded in a fixed order, so `groups.get(item.section)` only works for
  // those section names, and display order never depends on data.
  Map<String,List<RemoteQuestionPresentation>> groups=new LinkedHashMap<>(); for(String section:Arrays.asList("pending","progress","history")) groups.put(section,new ArrayList<>()); StringBuilder fingerprint=new StringBuilder(); long newest=-1; RemoteQuestionPresentation latestItem=null;
  // Questions whose conversation is not received are skipped entirely. The newest item uses a
  // strict `>`, so on equal `updated_at` the first one from the store wins, and items without the
  // field count as 0.
  for(RemoteQuestionProtocol.Question q:owner.store.all()){ if(!owner.reports.receives(q.taskId)) continue; RemoteQuestionPresentation item=owner.presentation(q); groups.get(item.section).add(item); fingerprint.append(item.question.key()).append(item.section).append(item.status).append(item.detail); long updated=item.question.json().optLong("updated_at"); if(updated>newest){ newest=updated; latestItem=item; } }
  // The banner text is chosen in this order: any pending items give a count (for example 2 gives
  // "有 2 个问题等你回答"). Otherwise an answered newest item gives the green answered text. Otherwise it
  // shows the newest status and detail. With no visible questions the banner hides.
  pendingRows=groups.get("pending"); int pendingCount=pendingRows.size(); if(latestItem!=null){ latestStatus.setVisibility(View.VISIBLE); PhoneUi.text(latestStatus,pendingCount>0?"有 "+pendingCount+" 个问题等你回答":(latestItem.answered?"已回答\n原对话已收到你的回答。":"最新状态 · "+latestItem.status+"\n"+latestItem.detail)); latestStatus.setTextColor(pendingCount==0&&latestItem.answered?PhoneUi.GREEN:PhoneUi.INK); latestStatus.setBackground(PhoneUi.surface(activity,pendingCount==0&&latestItem.answered?PhoneUi.SUCCESS:PhoneUi.ICE,14)); int p=PhoneUi.dp(activity,12); latestStatus.setPadding(p,p,p,p); } else latestStatus.setVisibility(View.GONE);
  // Rows are rebuilt only when the fingerprint (key, section, status, detail of each item) changes
  // or the list is empty. Toggles and `expandPending` clear `signature` to force a rebuild.
  String next=fingerprint.toString(); if(!signature.equals(next)||rows.getChildCount()==0){ signature=next; rows.removeAllViews(); section("pending","待你回答",groups.get("pending")); section("progress","回答进度",groups.get("progress")); section("history","已处理记录",groups.get("history")); }
  // `noticeKey` is cleared only once the store has the question, so a notice that arrives before
  // sync keeps being retried on each later render.
  if(!noticeKey.isEmpty()){ RemoteQuestionProtocol.Question target=owner.store.get(noticeKey); if(target!=null){ noticeKey=""; if(owner.reports.receives(target.taskId)) open(target); else status.setText("此通知的对话未开启接收，可在接收对话中选择。"); } }
  // When the editor is open, `owner.check` runs before reading the presentation, so its state is
  // fresh. Item titles are updated in place by their view tags rather than rebuilding the dialog,
  // which keeps typed text and focus.
  if(editor!=null&&editor.isShowing()){ owner.check(opened); RemoteQuestionPresentation current=owner.presentation(opened); boolean actionable=owner.current(opened), busy=owner.busy(opened), fenced=owner.store.request(opened)!=null; for(RemoteQuestionProtocol.Item item:current.question.items){ TextView questionTitle=(TextView)editor.getWindow().getDecorView().findViewWithTag("question-title-"+item.id); if(questionTitle!=null) PhoneUi.text(questionTitle,item.title); }
   // The send button needs the question to be current, have no outstanding request (fenced) and
   // not be busy. The receipt-check button works only while fenced, and shows only if fenced and
   // unanswered. Inputs lock under the same rule as send. Dictation stops once the question is no
   // longer current.
   editor.setHeading("history".equals(current.section)?current.status+" · 问题记录":"完整问题与回答"); editor.getButton(DialogInterface.BUTTON_POSITIVE).setText("history".equals(current.section)?current.status:"核对回答"); showPresentation(editorStatus,current,actionable); editor.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(actionable&&!fenced&&!busy); editor.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(fenced&&!busy); editor.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(fenced&&!current.answered?View.VISIBLE:View.GONE); if(supplement!=null){ supplement.setVisibility("history".equals(current.section)?View.VISIBLE:View.GONE); supplement.setEnabled(!busy); } for(EditText input:inputs) input.setEnabled(actionable&&!busy&&!fenced); for(Button editorAction:editorActions) editorAction.setEnabled(actionable&&!busy&&!fenced); if(confirmation!=null&&confirmation.isShowing()){ showConfirmationStatus(current,actionable); confirmation.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(actionable&&!fenced&&!busy); } if(!actionable&&voice!=null) stopVoice(); } }catch(Exception|LinkageError ignored){ status.setText("问题记录暂不可用，请稍后同步。"); } }
 /**
  * With `shown` true it returns the count from the last render. Otherwise it recounts live against
  * the current time, and any failure yields the partial count so far, or 0.
  */
 int pendingCount(boolean shown){ if(shown) return pendingRows.size(); int count=0; try{ long now=System.currentTimeMillis()/1000; for(RemoteQuestionProtocol.Question q:owner.store.all()) if(q.pending(now)&&owner.reports.receives(q.taskId)&&owner.presentation(q).section.equals("pending")) count++; }catch(Exception e){} return count; }
 /**
  * Opens directly only when exactly one question is pending. `expandPending` re-renders only if
  * the section was actually collapsed.
  */
 boolean openSinglePending(){ if(pendingRows.size()!=1) return false; openCurrent(pendingRows.get(0).question.id); return true; } void expandPending(){ if(expanded.add("pending")){signature=""; render();}}
 /**
  * Looks the question up again by id so the editor opens on the store's latest copy rather than
  * the one captured when the row was built.
  */
 private void openCurrent(String id){ try{RemoteQuestionProtocol.Question found=owner.store.get(id); if(found==null||!owner.reports.receives(found.taskId)){status.setText("这条问题暂不可查看，请同步问题后重试。");return;} open(found);}catch(Exception e){status.setText("无法读取这条问题，请同步后重试。");} }
 /**
  * Empty pending or progress sections get a plain one-line note with no card or toggle. The hidden
  * content container is still added, so its tag exists for lookup.
  */
 private void section(String id,String title,List<RemoteQuestionPresentation> items){ LinearLayout section=column(); section.setTag("question-section-content-"+id); section.setVisibility(expanded.contains(id)?View.VISIBLE:View.GONE); if(items.isEmpty()&&!"history".equals(id)){LinearLayout box=column(); box.setTag("question-section-"+id); box.addView(secondary("pending".equals(id)?"暂无待回答问题":"暂无进行中的回答")); box.addView(section); PhoneUi.add(rows,box,4); return;}
  // The toggle flips membership (a failed `add` means it was open, so it is removed) and forces a
  // rebuild. Each row's button is labelled by the first item's title, so every question is assumed
  // to have at least one item.
  LinearLayout box=PhoneUi.card(activity,android.graphics.Color.WHITE); box.setTag("question-section-"+id); PhoneUi.add(rows,box,10); LinearLayout heading=PhoneUi.row(activity); TextView label=label(title,17); label.setTypeface(null,Typeface.BOLD); heading.addView(label,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); Button toggle=PhoneUi.button(activity,items.size()+" 条 · "+(expanded.contains(id)?"收起":"展开"),false); toggle.setTextSize(13); toggle.setTag("question-toggle-"+id); toggle.setPadding(PhoneUi.dp(activity,10),PhoneUi.dp(activity,8),PhoneUi.dp(activity,10),PhoneUi.dp(activity,8)); heading.addView(toggle,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); box.addView(heading); box.addView(section); toggle.setContentDescription(title+"，"+items.size()+"条，"+(expanded.contains(id)?"已展开":"已折叠")); toggle.setOnClickListener(view->{ if(!expanded.add(id)) expanded.remove(id); signature=""; render();}); if(items.isEmpty()) section.addView(secondary("暂无记录")); for(RemoteQuestionPresentation item:items){ LinearLayout group=column(); PhoneUi.add(section,group,10); TextView from=secondary(conversation(item.question)); group.addView(from); Button button=button(group,("history".equals(item.section)?item.status+" · ":"")+item.question.items.get(0).title); button.setTextColor(PhoneUi.INK); button.setBackground(PhoneUi.keySurface(activity)); button.setMaxLines(3); button.setEllipsize(TextUtils.TruncateAt.END); button.setCompoundDrawablePadding(PhoneUi.dp(activity,8)); button.setCompoundDrawables(null,null,PhoneUi.icon(activity,"right",PhoneUi.BLUE,20),null); button.setContentDescription(item.question.items.get(0).title+"，查看完整问题"); button.setTag("question-"+item.question.id); button.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); button.setOnClickListener(view->openCurrent(item.question.id)); group.addView(secondary(item.status+" · "+detail(item))); } }
 /**
  * A still-pending question that cannot be answered from the phone gets a fixed note in place of
  * its normal detail.
  */
 private String detail(RemoteQuestionPresentation item){ return item.question.pending(System.currentTimeMillis()/1000)&&!item.question.canAnswer?"请在电脑回答，此问题暂不支持手机提交。":item.detail; }
 /**
  * Uses the shared status text, then replaces it with the review prompt only for a pending
  * question that can still be sent.
  */
 private void showConfirmationStatus(RemoteQuestionPresentation current,boolean actionable){ showPresentation(confirmationStatus,current,actionable); if(actionable&&"pending".equals(current.section)) PhoneUi.text(confirmationStatus,"请核对下方回答，确认后发送"); }
 /**
  * Colour priority is answered (green), then uncertain (amber), then normal ink. The "draft kept,
  * reopen the latest question" hint appears only when an answerable pending question has stopped
  * being current.
  */
 private void showPresentation(TextView view,RemoteQuestionPresentation current,boolean actionable){ String text=current.answered?"已回答\n原对话已收到你的回答。":current.status+"\n"+detail(current); if(!current.answered&&!actionable&&current.question.canAnswer&&"pending".equals(current.section)) text+="\n原草稿已保留。请关闭后重新打开最新问题，再核对提交。"; PhoneUi.text(view,text); view.setTextColor(current.answered?PhoneUi.GREEN:current.uncertain?PhoneUi.AMBER:PhoneUi.INK); view.setBackground(PhoneUi.surface(activity,current.answered?PhoneUi.SUCCESS:PhoneUi.ICE,14)); int p=PhoneUi.dp(activity,12); view.setPadding(p,p,p,p); }
 /**
  * Falls back to a generic label when no received conversation matches the question's task id.
  */
 String conversation(RemoteQuestionProtocol.Question question){ for(RemoteWorkDirectory.Conversation item:owner.reports.conversations()) if(item.taskId.equals(question.taskId)) return item.title; return "原对话"; }
 /**
  * Builds the editor from scratch on each open; a second call while it is showing never replaces
  * it.
  */
 void open(RemoteQuestionProtocol.Question question){
  try{
  // Reopening the same question is a no-op. A different question is refused so the current draft
  // is not lost.
  if(editor!=null&&editor.isShowing()){ if(opened.key().equals(question.key())) return; status.setText("新问题已到达，请先关闭当前问题；草稿已保存。"); return; }
  // Clears the view lists before rebuilding, because `render` and `texts()` index them by item
  // position. The stored draft is read once and indexed per item below.
  opened=question; inputs.clear(); editorActions.clear(); LinearLayout content=column(); int p=PhoneUi.dp(activity,18); content.setPadding(p,p,p,p); content.setFocusableInTouchMode(true); content.addView(secondary("来自："+conversation(question))); editorStatus=label("",15); editorStatus.setTag("question-answer-status"); PhoneUi.add(content,editorStatus,8); List<String> draft=owner.store.draft(question);
  // Options only set the box text. The watcher then highlights the option whose text equals the
  // box exactly and saves the draft, so typing an option's words by hand highlights it too.
  // `index` captures the loop variable for the dictate lambda.
  for(int i=0;i<question.items.size();i++){ RemoteQuestionProtocol.Item item=question.items.get(i); LinearLayout card=PhoneUi.card(activity,PhoneUi.PAGE); PhoneUi.add(content,card,16); card.addView(secondary("问题 "+(i+1)+" / "+question.items.size())); TextView qtitle=label(item.title,18); qtitle.setTypeface(null,Typeface.BOLD); qtitle.setTag("question-title-"+item.id); card.addView(qtitle); if(!item.options.isEmpty()) card.addView(secondary("点选一项，也可以在下方补充或改写")); EditText box=new EditText(activity); box.setTag("question-input-"+item.id); box.setHint("输入你的回答…"); box.setContentDescription("第"+(i+1)+"题，你的回答"); box.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); PhoneUi.input(activity,box); box.setText(draft.get(i)); inputs.add(box); List<Button> options=new ArrayList<>(); for(String option:item.options){ Button button=button(card,option); options.add(button); editorActions.add(button); PhoneUi.option(activity,button,option.contentEquals(box.getText())); button.setOnClickListener(view->box.setText(option)); } TextView answerLabel=label("你的回答",15); answerLabel.setTypeface(null,Typeface.BOLD); PhoneUi.add(card,answerLabel,12); PhoneUi.add(card,box,4); Button dictate=button(card,"口述回答 "+(i+1)); PhoneUi.leading(activity,dictate,"mic",PhoneUi.BLUE); editorActions.add(dictate); int index=i; dictate.setOnClickListener(view->dictate(index)); box.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ for(Button option:options) PhoneUi.option(activity,option,option.getText().toString().contentEquals(s)); save();} public void afterTextChanged(Editable s){} }); }
  // The follow-up button starts hidden; `render` shows it only for history questions.
  supplement=button(content,"作为补充发给此对话"); supplement.setTag("question-supplement"); supplement.setVisibility(View.GONE); supplement.setOnClickListener(view->supplement()); content.addView(secondary("草稿会自动保留。核对回答后，仍需由你确认发送。"));
  // The dismiss listener compares against `thisEditor`, so dismissing an older dialog after a
  // newer one exists does not save over or close the newer one's state.
  editor=new RemoteQuestionDialog(activity,"完整问题与回答",content,"核对回答","关闭","核对回执"); final RemoteQuestionDialog thisEditor=editor; editor.setOnDismissListener(d->{ if(editor!=thisEditor) return; save(); stopVoice(); if(confirmation!=null) confirmation.dismiss(); if(supplementEditor!=null) supplementEditor.dismiss(); });
  // The click listeners are replaced after creation, which lets the send and receipt buttons run
  // without closing the dialog themselves. The final `render` applies enablement immediately.
  editor.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view->confirm()); editor.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view->{owner.reconcile(opened); render();}); editor.show(); render();
  }catch(Exception|LinkageError failure){
   // Closes a half-built editor so a later `open` is not blocked by the showing-editor guard.
   if(editor!=null&&editor.isShowing()) editor.dismiss();
   openFailure("问题详情暂时无法打开，草稿已保留。",failure);
  }
 }
 /**
  * Logs only the exception class name, so answer text or messages never reach the log.
  */
 private void openFailure(String message,Throwable failure){ status.setText(message); Toast.makeText(activity,message,Toast.LENGTH_SHORT).show(); Log.w("RalnoLorQuestions","Question screen: "+failure.getClass().getSimpleName()); }
 /**
  * The follow-up dialog starts from the editor's current texts. Each edit is mirrored into the
  * matching editor box (which triggers its own save) and saved as a draft. Send saves the fresh
  * values, and closes and re-renders only when `owner.supplement` returns true.
  */
 void supplement(){ try{ RemoteQuestionProtocol.Question target=opened; List<String> values=texts(); LinearLayout content=column(); content.addView(secondary("原问题已经结束。补充会作为普通消息发回同一个对话，不会重复回答旧问题。")); List<EditText> boxes=new ArrayList<>(); for(int i=0;i<target.items.size();i++){ content.addView(label(target.items.get(i).title,16)); EditText box=new EditText(activity); PhoneUi.input(activity,box); box.setMinLines(2); box.setText(values.get(i)); boxes.add(box); content.addView(box); int index=i; box.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ values.set(index,s.toString()); inputs.get(index).setText(s.toString()); try{owner.store.draft(target,new ArrayList<>(values));}catch(Exception ignored){} } public void afterTextChanged(Editable s){} }); } supplementEditor=new RemoteQuestionDialog(activity,"补充给："+conversation(target),content,"作为补充发给此对话","保留草稿",null); supplementEditor.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view->{ List<String> fresh=new ArrayList<>(); for(EditText box:boxes) fresh.add(box.getText().toString()); try{owner.store.draft(target,fresh); if(owner.supplement(target,fresh)){supplementEditor.dismiss(); render();}}catch(Exception error){editorStatus.setText(error.getMessage());} }); supplementEditor.show(); }catch(Exception|LinkageError failure){ openFailure("补充内容暂时无法打开，草稿已保留。",failure); } }
 /**
  * Order matches `inputs`, which matches the opened question's items.
  */
 List<String> texts(){ List<String> values=new ArrayList<>(); for(EditText input:inputs) values.add(input.getText().toString()); return values; }
 /**
  * A save failure is shown in the editor status rather than thrown, so callers such as text
  * watchers and dismiss never fail on it.
  */
 void save(){ if(opened==null) return; try{ owner.store.draft(opened,texts()); }catch(Exception error){ if(editorStatus!=null) editorStatus.setText("草稿保存失败，请保留文字："+error.getMessage()); } }
 /**
  * The dictation dialog receives a check that stays true only while this same question is open,
  * showing and current. The spoken text replaces the whole box rather than appending.
  */
 void dictate(int index){ try{ if(!owner.current(opened)){render();return;} stopVoice(); RemoteQuestionProtocol.Question target=opened; EditText box=inputs.get(index); voice=new RemoteDictationDialog(activity,conversation(target)+" · 第"+(index+1)+"题",()->{try{return opened==target&&editor.isShowing()&&owner.current(target);}catch(Exception ignored){return false;}},foreground,spoken->{box.setText(spoken); save();}); voice.show(); }catch(Exception error){ editorStatus.setText(error.getMessage()); } }
 /**
  * `RemoteQuestionProtocol.answer` runs first with a throwaway id and time to validate the
  * answers; its result is unused, so invalid input throws into the editor status before any
  * dialog. Send re-checks current and fenced at tap time, and re-renders instead of sending if
  * either changed.
  */
 void confirm(){ try{ RemoteQuestionProtocol.Question target=opened; List<String> values=texts(); RemoteQuestionProtocol.answer(target,values,UUID.randomUUID().toString(),System.currentTimeMillis()/1000); if(!owner.current(target)) throw new IllegalStateException("问题状态已变化，请关闭并重新打开"); save(); LinearLayout content=column(); int p=PhoneUi.dp(activity,18); content.setPadding(p,p,p,p); content.addView(secondary("发送到："+conversation(target))); confirmationStatus=label("",14); confirmationStatus.setTag("question-confirm-status"); content.addView(confirmationStatus); showConfirmationStatus(owner.presentation(target),true); for(int i=0;i<values.size();i++){ LinearLayout answer=PhoneUi.card(activity,PhoneUi.ICE); PhoneUi.add(content,answer,14); TextView answerTitle=label("你的回答"+(values.size()>1?" · "+(i+1):""),16); answerTitle.setTextColor(PhoneUi.BLUE); answerTitle.setTypeface(null,Typeface.BOLD); answer.addView(answerTitle); TextView answerView=label(values.get(i),20); answerView.setTag("question-confirm-answer-"+i); answerView.setTextIsSelectable(true); answer.addView(answerView); TextView context=secondary("原问题\n"+target.items.get(i).title); context.setTag("question-confirm-context-"+i); PhoneUi.add(content,context,12); } content.addView(secondary("确认后会把以上回答发回原对话。")); confirmation=new RemoteQuestionDialog(activity,"确认回答原问题",content,"确认发送","返回修改",null); confirmation.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view->{try{ if(!owner.current(target)||owner.store.request(target)!=null){render();return;} if(owner.submit(target,values)){confirmation.dismiss(); render();} else confirmationStatus.setText("发送未开始，请稍后重试");}catch(Exception e){confirmationStatus.setText(e.getMessage());}}); confirmation.show(); }catch(Exception error){ editorStatus.setText(error.getMessage()); }catch(LinkageError failure){ openFailure("核对页面暂时无法打开，草稿已保留。",failure);} }
 /**
  * Pause keeps dictation alive while it is handling a permission request, because the permission
  * prompt itself pauses the activity.
  */
 void pause(){ if(voice!=null&&!voice.handlingPermission()) stopVoice(); save(); } void resume(){ if(voice!=null) voice.resumeIfForeground(); }
 void permission(boolean granted){ if(voice!=null) voice.permissionResult(granted); } boolean handlingPermission(){return voice!=null&&voice.handlingPermission();}
 /**
  * The question's JSON is stored only while the editor is showing, so a restore reopens it; drafts
  * are saved separately in the store.
  */
 void stopVoice(){ if(voice!=null) voice.dismiss(); voice=null; } void save(Bundle state){ save(); if(opened!=null&&editor!=null&&editor.isShowing()){try{state.putString("question_snapshot",opened.json().toString());}catch(Exception ignored){}} }
 /**
  * Rebuilds the question from the snapshot with the store's installation and opens it. The draft
  * then comes from the store, not from the bundle.
  */
 void restore(Bundle state){ if(state==null)return; String snapshot=state.getString("question_snapshot",""); if(!snapshot.isEmpty()) try{open(new RemoteQuestionProtocol.Question(new JSONObject(snapshot),owner.store.installation));}catch(Exception error){status.setText("原问题无法恢复，草稿仍保留");} }
 /**
  * Saves before dismissing so the editor's dismiss listener and this call both keep the latest
  * text.
  */
 void close(){ save(); stopVoice(); if(supplementEditor!=null)supplementEditor.dismiss(); if(confirmation!=null)confirmation.dismiss(); if(editor!=null)editor.dismiss(); }
}
