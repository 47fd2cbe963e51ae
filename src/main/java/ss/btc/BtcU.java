/*
 * Turns business events into stored messages and pushes them to connected clients. sendMsg writes
 * the message and its per-recipient rows to the database and indexes it in Fts. It then reaches
 * each recipient through the live sessions kept in the AppB maps, or through Np.pushMsg when no
 * usable mobile session is found. Every outgoing BtcCmdB goes through doSendMsg, which splits long
 * text into 500-character frames. refreshByBpm, sendTaskRt and sendUrgeRt re-query outstanding
 * to-do and urge messages after a document changes and resend the current counts. hasPush and
 * modSxts read and write SXTS rows so that an offline user is pushed once, not on every message.
 */
package ss.btc;

import base.SsC;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.session.IoSession;

import ss.AppB;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.db.impl.SxtsPo;
import ss.db.impl.XshyPo;
import ss.db.impl.XshycyPo;
import ss.db.impl.XxPo;
import ss.db.impl.XxjsryPo;
import ss.fts.Fts;
import ss.log.SsLog;
import ss.md.MdU;
import ss.page.PageU;

/**
 * Holds no instance state; every method is static. The shared state lives in the session maps on
 * AppB: devMap is keyed by device id, userMap and mdUserMap map a user id to desktop and mobile
 * sessions, and nmUserMap maps a user id to sessions paired with the room each session has open.
 */
public class BtcU {
    /**
     * log4j
     */
    private static final Logger log4j = LogManager.getLogger(BtcU.class);

    /**
     * 根据用户id登录已连接的烽火台客户端
     */
    public static int loginByUserId(long yhid,String sbbs,String yhsbtoken) throws Exception {
        // Looks up a client session by the device id sbbs and sends it a command code 8 carrying
        // the user id and token. It returns 1 when a session was found and sent to, and -1 when
        // none is registered under that id.
        SsLog.print("检测是否"+sbbs+"烽火台客户端已连接");
        if(AppB.devMap.containsKey(sbbs)) {
            System.out.println("存在"+sbbs+"烽火台客户端已连接");
            IoSession session=AppB.devMap.get(sbbs);

            // echo=1 and the token travel in the command header; the data argument passed to
            // doSendMsg below is the command's own msgCont, so no separate payload text is built
            // here.
            BtcCmdB command=new BtcCmdB();
            command.cmd=8;
            command.fileName=sbbs;
            command.token=yhsbtoken;
            command.sendRyId=yhid;
            command.echo=1;

            SsLog.print("noLogin_SessionMap数量："+AppB.devMap.size());
            // The entry is removed before sending, so a repeated call for the same sbbs returns -1
            // even if the first send has not finished.
            AppB.devMap.remove(sbbs);
            System.out.println("移除后的noLogin_SessionMap数量："+AppB.devMap.size());

            doSendMsg(command, command.msgCont, session);

            return 1;
        }

        return -1;
    }

    /***
     * 发送消息
     *
     * @param jsyhId 接收者Id
     * @param fsyhId 发送者ID
     * @param title 消息标题
     * @param content 消息内容
     * @param dxm 对象名
     * @param dxid 对象ID
     * @param xxlbm 消息类别码
     * @param csc 参数串
     * @param sfyhz 是否要回执
     * @param sfzm 是否走马
     */
    public static void sendMsg(List<Long> jsyhId, Long fsyhId, String title,
                               String content, String dxm, Long dxid, Integer xxlbm, String csc, boolean sfyhz,
                               boolean sfzm,Db gdba) throws Exception{

        // Takes one of two paths. A null fsyhId means a system message: it is posted to an
        // existing system room and delivered either as a scrolling notice or as room chat. A
        // non-null sender gets a new room holding the sender and all recipients, with one urge
        // message in it. Both paths end by indexing the message into the Fts index "xshyxx" under
        // the message id.
        Gson gson = new Gson();
        //系统消息
        if (fsyhId == null) {
            // This title/msg map is serialised to JSON and used both as the stored NR text and as
            // nr_full in the search index, so both hold the same string.
            Map<String,String> msgmap=new HashMap<>();
            msgmap.put("title",title);
            msgmap.put("msg",content);

            // 取小会议厅id
            String sql = "select XSHYID from XSHY where ZCRYID is null order by XSHYID";
            // Of the rooms with no ZCRYID, the one with the lowest XSHYID is used. Rooms created
            // by the ordinary-message branch below always set ZCRYID, so they are never picked
            // here.
            SqlCmd sqlCmd = new SqlCmd(sql);
            gdba.doSelByC(sqlCmd);
            // If no such room exists, the whole system-message path is skipped: nothing is
            // inserted, sent or indexed, and no error is raised.
            if (gdba.rowNum> 0) {
                Long xt_xshyid = gdba.rdLongCol("xshyid");

                sql = "insert into XX (XXID,FSRYID,XSHYID,NR,FSSJ,XXLBM,DXM,DXID,SFZM,SFHZ,CSC) values(null,null,:xshyid,:nr,sysdate,:xxlbm,:dxm,:dxid,:sfzm,:sfhz,:csc)";
                sqlCmd = new SqlCmd(sql);

                // A message with no object id is stored as category 1 with no object name,
                // whatever category was passed. A to-do message (61) with an object is forced to
                // the scrolling form, so it always takes the sfzm branch in the loop below.
                if (dxid==null) {
                    xxlbm=1;
                    dxm=null;
                }else if(xxlbm== 61){
                    sfzm=true;
                }

                sqlCmd.wrLongParm("xshyid", xt_xshyid);
                sqlCmd.wrIntParm("xxlbm", xxlbm);
                sqlCmd.wrStrParm("dxm", dxm);
                sqlCmd.wrLongParm("dxid", dxid);
                sqlCmd.wrStrParm("nr",gson.toJson(msgmap));

                //生成待办消息
                String cscString=null;
                // Only to-do messages get a stored CSC, a JSON map with a playList link; in debug
                // mode the page name is used as is, otherwise it is first passed through
                // PageU.md5PageName. For every other category the CSC column and the index csc
                // field are null, and the csc argument is used only to pick the file/object type
                // further down.
                if (xxlbm== 61) {
                    Map<String, Object> cscMap = new HashMap<>();
                    if (AppB.inDebug) {//测试和生产
                        cscMap.put("playList", "/service?ssServ=db_cx&ssDest=beacon_db_cx");
                    }
                    else {
                        cscMap.put("playList", "/service?ssServ=db_cx&ssDest=" + PageU.md5PageName("beacon_db_cx"));
                    }
                    cscString = gson.toJson(cscMap);
                }

                sqlCmd.wrStrParm("csc", cscString);
                sqlCmd.wrBoolParm("sfzm", sfzm);
                sqlCmd.wrBoolParm("sfhz", sfyhz);

                // id is the new XX primary key. It is shared by every recipient row, every
                // command's msgId and the Fts document key.
                Long id =  gdba.doInsByC(sqlCmd,"xxid");

                StringBuilder jsyhidstring=new StringBuilder();

                //发送Beacon命令
                for (Long yhId : jsyhId) {
                    // One XXJSRY row is inserted per recipient before anything is sent to that
                    // recipient, so the counts selMsgNum queries for can include this message's
                    // rows.
                    sql = "insert into XXJSRY (XXJSRYID,XXID,RYID,JSSJ,YDSJ,TOKEN) values(null,:xxid,:yhid,null,null,:token)";
                    String token = null;
                    // Only object messages (50) get a token. It is an MD5 hex over the message id,
                    // object name, object id, current time and user id, so each recipient row gets
                    // its own value; other categories store a null token.
                    if(xxlbm==50){//对象消息区分用token
                        token= DigestUtils.md5Hex(id+dxm+dxid+System.currentTimeMillis()+yhId);
                    }

                    SqlCmd sqlCmd1 = new SqlCmd(sql);
                    sqlCmd1.wrLongParm("xxid", id);
                    sqlCmd1.wrLongParm("yhid", yhId);
                    sqlCmd1.wrStrParm("token", token);

                    SsLog.print(sql);
                    // Builds the recipient list for the index as ids followed by commas, e.g.
                    // users 5 and 7 give "5,7,".
                    jsyhidstring.append(yhId.toString()).append(",");
                    Long xxcyid = gdba.doInsByC(sqlCmd1,"xxjsryid");

                    SsLog.print("创建烽火台消息 id:"+id+" title:"+title+" content:"+content);
                    BtcCmdB command = new BtcCmdB();

                    //走马消息
                    if (sfzm){
                        // Scrolling-notice path: command code 30 with echo taken from sfyhz. The
                        // command is rebuilt for every recipient, so each recipient gets its own
                        // frames.
                        command.cmd=30;

                        if (sfyhz) {
                            command.echo=1;
                        }else{
                            command.echo=0;
                        }

                        command.msgId=id;

                        String type=null;
                        int dx_count;
                        // The type is "file" only when csc holds the literal "type":"file"; any
                        // other non-null csc counts as "object". With a null csc the type stays
                        // null and selMsgNum receives an empty string.
                        if (csc!=null) {

                            if(csc.contains("\"type\":\"file\"")) {
                                type="file";
                                dx_count=selMsgNum(yhId, xxlbm, dxm,"file");
                            }else {
                                type="object";
                                dx_count=selMsgNum(yhId, xxlbm, dxm,"object");
                            }

                        }else {
                            dx_count=selMsgNum(yhId, xxlbm, dxm,"");
                        }

                        Map<String,Object> sendMap=new HashMap<>();

                        //待办消息格式化
                        if (xxlbm==61){
                            // To-do text always shows the recipient's count, e.g. 3 pending rows
                            // gives msg "有待办(3)" with count 3.
                            sendMap.put("msgContent","{\"msg\":\"有待办("+dx_count+")\",\"count\":"+dx_count+"}");
                            sendMap.put("xxlb",xxlbm.toString());
                            sendMap.put("dxm",dxm);
                            sendMap.put("dxid",dxid);
                            sendMap.put("token",token);
                        }
                        //对象消息格式化
                        else if (xxlbm==50) {
                            // For object messages a count above 1 shows the title with the count,
                            // e.g. title "文件" and 4 pending gives "文件(4)"; a count of 1 or 0 shows
                            // the content itself. The dxm sent is the object name joined to the
                            // type, e.g. "sh_file".
                            if (dx_count>1) {
                                sendMap.put("msgContent","{\"msg\":\""+title+"("+dx_count+")\",\"count\":"+dx_count+"}");
                            }else {
                                sendMap.put("msgContent","{\"msg\":\""+content+"\",\"count\":"+dx_count+"}");
                            }

                            sendMap.put("xxlb",xxlbm.toString());
                            sendMap.put("dxm",dxm+"_"+type);
                            sendMap.put("dxid",dxid);
                            sendMap.put("token",token);
                        }
                        else {
                            // Any other category always reports count 1 and the raw content;
                            // nothing here escapes quotes in content, so it is placed into the
                            // JSON text as given.
                            sendMap.put("msgContent","{\"msg\":\""+content+"\",\"count\":1}");
                            sendMap.put("dxm",dxm);
                            sendMap.put("dxid",dxid);
                            sendMap.put("token",token);
                            sendMap.put("xxlb",xxlbm.toString());
                        }

                        String sendMsgContent = gson.toJson(sendMap);

                        SsLog.print("命令："+command.cmd+"(用户ID:"+yhId+"，消息类别："+xxlbm+")走马"+sendMsgContent);

                        // Every non-null desktop session of the user receives the same frames;
                        // users missing from userMap are simply skipped.
                        if (AppB.userMap.containsKey(yhId)) {
                            for (IoSession val : AppB.userMap.get(yhId)) {
                                if (val!=null) {
                                    doSendMsg(command, sendMsgContent, val);
                                }
                            }
                        }

                        //待办消息第一时间不推送消息
                        if(xxlbm!=61&& AppB.mdUserMap.containsKey(yhId)) {
                            // Mobile delivery is skipped for to-do messages. hasmobilesocket stays
                            // false when every entry in the user's mobile list is null, and only
                            // in that case is Np.pushMsg called. A user with no mdUserMap entry at
                            // all gets neither a mobile send nor a push.
                            boolean hasmobilesocket=false;
                            for (IoSession val : AppB.mdUserMap.get(yhId)) {
                                if(val!=null) {
                                    doSendMsg(command, sendMsgContent, val);
                                    hasmobilesocket=true;
                                }
                            }

                            if(!hasmobilesocket) {
                                Map<String,Object> param=new HashMap<String,Object>();
                                param.put("type", 22);
                                param.put("msgID", id);
                                param.put("memberID", xxcyid);
                                param.put("content", content);
                                param.put("xxlb", xxlbm);
                                param.put("dxm",dxm+"_"+type);
                                // The token entry here is set to the file/object type string, not
                                // to the MD5 token built above.
                                param.put("token", type);

                                Np.pushMsg(yhId,param,"","{\"msg\":\""+content+"\"}");
                            }
                        }

                        // The scrolling-notice path ends here, so the room-chat delivery below is
                        // used only when sfzm is false.
                        continue;
                    }

                    // Room-chat path: the command names the recipient, the system room id and
                    // name, the system alias, and a send time formatted to seconds, with no sender
                    // id.
                    command.recRyId=yhId;
                    command.msgId=id;
                    command.nmId=xt_xshyid;
                    command.nmName=SsC.NM_sysRoom;

                    if (sfyhz) command.echo=1;
                    else command.echo=0;

                    // A new SimpleDateFormat is created on each pass; the class is not
                    // thread-safe, so it is not shared across threads.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    command.msgTimeStr=dateFormat.format(System.currentTimeMillis());

                    command.sendRyId=null;
                    command.alias= SsC.NM_sysAlias;

                    boolean sfzx=false; // 在线则返回true

                    // A user counts as online only if one of their sessions in nmUserMap is mapped
                    // to this exact system room. Sessions sitting in other rooms get nothing here.
                    if (AppB.nmUserMap.containsKey(yhId)) {
                        for (IoSession vall: AppB.nmUserMap.get(yhId).keySet()) {
                            if (vall!=null && AppB.nmUserMap.get(yhId).get(vall).equals(xt_xshyid)) {
                                // Command 4 carries the text wrapped in the same paragraph markup
                                // that sendUrgeRt strips. A non-null title comes first, followed
                                // by CRLF and the content.
                                command.cmd=4;
                                if (title!=null) {
                                    doSendMsg(command, "<av:Paragraph><av:Run xml:lang=\"zh-cn\">"+title + "\r\n" + content+"</av:Run></av:Paragraph>", vall);
                                }
                                else {
                                    doSendMsg(command, "<av:Paragraph><av:Run xml:lang=\"zh-cn\">"+content+"</av:Run></av:Paragraph>", vall);
                                }

                                sfzx=true;
                            }
                        }
                    }

                    // When no session has the room open, every desktop and mobile session instead
                    // receives command 29 with empty data, and endTimeStr is cleared first.
                    if (!sfzx) {
                        command.endTimeStr=null;

                        if (AppB.userMap.containsKey(yhId)) {
                            for (IoSession val : AppB.userMap.get(yhId)) {
                                if (val!=null) {
                                    command.cmd=29;

                                    doSendMsg(command, "", val);
                                }
                            }
                        }

                        // 如果耐玛用户不在线，则发送消息到手机端
                        boolean hasmobilesocket=false;
                        if(AppB.mdUserMap.containsKey(yhId)) {
                            for (IoSession val : AppB.mdUserMap.get(yhId)) {
                                if(val!=null) {
                                    command.cmd=29;
                                    doSendMsg(command, "", val);
                                    hasmobilesocket=true;
                                }
                            }
                        }

                        // With no non-null mobile session, a push is considered only if hasPush
                        // reports that this user has no SXTS row with TSSJ set for this room.
                        if(!hasmobilesocket) {
                            Map<String,Object> param=new HashMap<String,Object>();
                            param.put("type", 21);
                            param.put("beaconMsgType", 29);
                            param.put("meetingID", xt_xshyid);
                            param.put("meetingName", SsC.NM_sysRoom);

                            SsLog.print("未发现"+yhId+"拥有tcp连接，检测是否已经提示");
                            if (hasPush(yhId,null,command.nmId)) {
                                Np.pushMsg(yhId,param,"系统消息","有新的未读消息");

                                // 续写首页
                                List<Long> rylist=new ArrayList<Long>();
                                rylist.add(yhId);
                                // modSxts then stamps TSSJ for the user and room, so later
                                // messages to the same room see hasPush return false and send no
                                // further push until that row's TSSJ is cleared elsewhere.
                                modSxts(rylist,null,command.nmId);

                                SsLog.print("未提示，发推送"+param);
                            }
                        }
                    }
                }

                //索引
                Map<String, Object> attributeMap = new HashMap<String, Object>();

                // The index document is written once per message after all recipients. fsyhid is
                // null for system messages, and nr is "title|content" when a title exists, e.g.
                // "通知|明天放假", otherwise the content alone.
                attributeMap.put("xshyid", xt_xshyid);
                attributeMap.put("xxid", id);
                attributeMap.put("fsyhid", null);
                attributeMap.put("xxlb", xxlbm);
                attributeMap.put("nr_full", gson.toJson(msgmap));
                if (title!=null) {
                    attributeMap.put("nr",title + "|" + content);
                }else {
                    attributeMap.put("nr",content);
                }

                attributeMap.put("csc", cscString);
                attributeMap.put("jsyhid", jsyhidstring.toString());
                attributeMap.put("fssj", System.currentTimeMillis());
                attributeMap.put("xxlx", 1);
                // Booleans are stored as 1/0 in the index, matching the integer form used in the
                // ordinary branch.
                attributeMap.put("sfhz", sfyhz==true?1:0);
                attributeMap.put("sfzm", sfzm==true?1:0);

                // The Fts connection is closed by try-with-resources even if doIns throws; any
                // exception still propagates to the caller.
                try(Fts dao = Fts.makeConn()) {
                    String key =  String.valueOf(id);
                    dao.doIns(key, attributeMap,"xshyxx");
                }
            }
        }
        //普通消息
        else {
            // The sender is appended to the list the caller passed in, so the caller's list is
            // changed and the sender becomes a room member and recipient too.
            if (!jsyhId.contains(fsyhId)) {//发送者不在接收人内则加进去
                jsyhId.add(fsyhId);
            }

            //先建会议
            XshyPo xshy=new XshyPo();
            // The new room is named after the title with the "<催促>" suffix and has the sender as
            // its ZCRYID, which keeps it out of the system-room lookup above.
            xshy.setMc(title + "<催促>");
            xshy.setZcryid(fsyhId);
            Timestamp kssj=new Timestamp(System.currentTimeMillis());
            xshy.setKssj(kssj);

            gdba.doInsPo(xshy,Set.of("mc","zcryid","kssj"));
            // Members are added only when getXshyid() is positive after the insert. The XX row
            // below is written whatever that value is.
            if (xshy.getXshyid()>0) {
                for (Long yhid : jsyhId){
                    //増加参与者。
                    XshycyPo xshycy=new XshycyPo();
                    xshycy.setXshyid(xshy.getXshyid());
                    xshycy.setRyid(yhid);
                    Timestamp Jrsj=new Timestamp(System.currentTimeMillis());
                    xshycy.setJrsj(Jrsj);

                    gdba.doInsPo(xshycy,Set.of("xshyid","ryid","jrsj"));
                }
            }

            //消息表建立消息
            XxPo xx =new XxPo();
            xx.setFsryid(fsyhId);
            // Content is stored wrapped in paragraph markup; the replaceAll calls below and in
            // sendUrgeRt remove exactly these two literal strings to get plain text back.
            xx.setNr("<av:Paragraph><av:Run xml:lang=\"zh-cn\">"+content+"</av:Run></av:Paragraph>");

            xx.setXshyid(xshy.getXshyid());
            xx.setXxlbm(xxlbm);
            xx.setSfhz(sfyhz==true?1:0);
            // Ordinary messages are always stored as scrolling (SFZM 1), whatever sfzm was passed,
            // which is also what sendUrgeRt and selMsgNum filter on.
            xx.setSfzm(1);
            xx.setDxm(dxm);
            xx.setDxid(dxid);
            xx.setCsc(csc);

            gdba.doInsPo(xx,Set.of("fsryid","nr","xshyid","xxlbm","sfhz","sfzm","dxm","dxid","csc"));

            StringBuilder jsyhidstring=new StringBuilder();

            // One command object is shared by all recipients: msgId and nmId stay fixed, while
            // recRyId is overwritten each pass with that recipient's XXJSRY id, not their user id.
            BtcCmdB command=new BtcCmdB();
            command.cmd=30;

            if (xx.getSfhz()==1) {
                command.echo=1;
            }else{
                command.echo=0;
            }
            command.msgId=xx.getXxid();
            command.nmId= xx.getXshyid();

            // Recipient rows are written only when the XX insert left a positive XXID; otherwise
            // the message is still indexed below but nobody is notified.
            if (xx.getXxid()>0) {
                for (Long usersid : jsyhId) {
                    jsyhidstring.append(usersid.toString()).append(",");

                    XxjsryPo xxcy =new XxjsryPo();
                    xxcy.setXxid(xx.getXxid());

                    // 如果是发送者，设置阅读时间
                    if (usersid.equals(fsyhId)) {
                        // The sender's own row gets a read time straight away, so the unread
                        // queries in selMsgNum and sendUrgeRt exclude it and the sender is never
                        // notified of their own message.
                        xxcy.setYdsj(new Timestamp(System.currentTimeMillis()));
                    }

                    xxcy.setRyid(usersid);

                    gdba.doInsPo(xxcy,Set.of("xxid","ydsj","ryid"));

                    // Commits after every recipient row, so rows for earlier recipients stay
                    // committed if a later send throws.
                    gdba.commit();
                    command.recRyId=xxcy.getXxjsryid();

                    //非发送者
                    if (!fsyhId.equals(usersid)) {
                        int dx_count;
                        // The count is taken per recipient. The file/object choice uses the same
                        // "type":"file" test as the system branch, but here csc is dereferenced
                        // without a null check.
                        if(csc.contains("\"type\":\"file\"")) {
                            dx_count=selMsgNum(usersid,xxlbm, dxm,"file");
                        }else {
                            dx_count=selMsgNum(usersid,xxlbm, dxm,"object");
                        }

                        Map<String,Object> sendMap=new HashMap<>();

                        // Exactly one pending message shows its own text without the markup; any
                        // other count shows a summary, e.g. 2 gives "有催办(2)".
                        if (dx_count==1) {
                            sendMap.put("msgContent","{\"msg\":\""+xx.getNr().replaceAll("<av:Paragraph><av:Run xml:lang=\"zh-cn\">", "").replaceAll("</av:Run></av:Paragraph>", "")+"\",\"count\":1}");
                        }else {
                            sendMap.put("msgContent","{\"msg\":\"有催办("+dx_count+")\",\"count\":"+dx_count+"}");
                        }

                        sendMap.put("dxm",xx.getDxm());
                        sendMap.put("dxid",xx.getDxid());
                        sendMap.put("xxlb",xx.getXxlbm());
                        String sendMsgContent = gson.toJson(sendMap);
                        // Desktop and mobile sessions get the same frames; the mobile push below
                        // is used only when no non-null mobile session exists, including users
                        // with no mdUserMap entry.
                        if (AppB.userMap.containsKey(usersid)) {
                            for (IoSession val : AppB.userMap.get(usersid)) {
                                if (val!=null) {
                                    doSendMsg(command, sendMsgContent, val);
                                }
                            }
                        }

                        // 如果耐玛用户不在线，则发送消息到手机端
                        boolean hasmobileCB=false;
                        if(AppB.mdUserMap.containsKey(usersid)) {
                            for (IoSession val : AppB.mdUserMap.get(usersid)) {
                                if(val!=null) {
                                    doSendMsg(command, sendMsgContent, val);
                                    hasmobileCB=true;
                                }
                            }
                        }

                        if(!hasmobileCB) {
                            Map<String,Object> param=new HashMap<>();
                            param.put("type", 22);
                            param.put("msgID", xx.getXxid());
                            param.put("memberID", xxcy.getXxjsryid());

                            if (dx_count==1) {
                                param.put("content","{\"msg\":\""+xx.getNr().replaceAll("<av:Paragraph><av:Run xml:lang=\"zh-cn\">", "").replaceAll("</av:Run></av:Paragraph>", "")+"\",\"count\":1}");
                            }else {
                                param.put("content","{\"msg\":\"有催办("+dx_count+")\",\"count\":"+dx_count+"}");
                            }

                            param.put("dxm",xx.getDxm());
                            param.put("dxid",xx.getDxid());
                            param.put("xshyid",xx.getXshyid());
                            param.put("xxlb",xx.getXxlbm());

                            // jssj and jzsj are formatted to seconds when present and sent as
                            // explicit nulls otherwise.
                            if (xxcy.getGbjssj()!=null){
                                param.put("jssj",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(xxcy.getGbjssj()));
                            }else {
                                param.put("jssj",null);
                            }

                            // With a jzsj the push is given an empty first argument; without one
                            // it gets the summary "有催办(n)". Both pass the plain text of the
                            // message as the last argument.
                            if (xx.getJzsj()!=null) {
                                param.put("jzsj",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(xx.getJzsj()));

                                    Np.pushMsg(usersid,param,"",xx.getNr().replaceAll("<av:Paragraph><av:Run xml:lang=\"zh-cn\">", "").replaceAll("</av:Run></av:Paragraph>", ""));
                            }else {
                                param.put("jzsj",null);

                                    Np.pushMsg(usersid,param,"有催办("+dx_count+")",xx.getNr().replaceAll("<av:Paragraph><av:Run xml:lang=\"zh-cn\">", "").replaceAll("</av:Run></av:Paragraph>", ""));
                            }

                            SsLog.print("pushMessage:"+param);
                        }
                    }
                }
            }

            // Unlike the system branch, nr holds the raw content only, and nr_full holds the
            // marked-up form stored in XX.
            Map<String, Object> attributeMap = new HashMap<>();
            attributeMap.put("xshyid", xshy.getXshyid());
            attributeMap.put("xxid", xx.getXxid());
            attributeMap.put("fsyhid", fsyhId);
            attributeMap.put("xxlb", xxlbm);
            attributeMap.put("nr_full", "<av:Paragraph><av:Run xml:lang=\"zh-cn\">"+content+"</av:Run></av:Paragraph>");
            attributeMap.put("nr", content);
            attributeMap.put("csc", xx.getCsc());
            attributeMap.put("jsyhid",jsyhidstring.toString());
            attributeMap.put("fssj", System.currentTimeMillis());
            attributeMap.put("xxlx", 1);
            attributeMap.put("sfhz", sfyhz==true?1:0);
            attributeMap.put("sfzm", 1);

            try(Fts dao = Fts.makeConn()) {
                String key =  String.valueOf(xx.getXxid());
                dao.doIns(key, attributeMap,"xshyxx");
            }
        }
    }

    /**
     * 分段发送消息指令
     */
    public static void doSendMsg(BtcCmdB command,String data,IoSession session) throws UnsupportedEncodingException {
        // Sends data as one frame when it is at most 500 characters, otherwise as 500-character
        // slices tagged with sendState. A null data string leaves count at 0, so a single frame
        // with state 1 is sent.
        int count=0;
        try {
            count=data.length();
        }catch(Exception x) {
            count=0;
        }

        // For a 1200-character string: the first slice (0–500) goes with state 2, the second
        // (500–1000) with state 3, and the remaining 200 (1000–1200) with state 4. Exactly 500
        // characters is sent whole with state 1.
        int size=500;
        if(count>size) {
            int i=0;
            while(count>size) {
                // Only the first slice is marked 2; every middle slice is marked 3, so the
                // receiver can tell the start, continuation and end of a split message.
                if(i==0) command.sendState=2;
                else command.sendState=3;
                String dataString=data.substring(i*size, (i+1)*size);
                command.msgCont=dataString;
                count=count-size;
                session.write(command);

                i++;
            }
            // After the loop count holds the leftover length, between 1 and 500, so the final
            // substring ends exactly at data.length().
            String dataString=data.substring(i*size, i*size+count);
            command.msgCont=dataString;
            command.sendState=4;
            session.write(command);

        }else {
            // State 1 marks a message that fits in one frame.
            command.sendState=1;
            command.msgCont=data;
            session.write(command);
        }

        SsLog.print("烽火台发出的报文："+new Gson().toJson(command));
    }

    /**
     * 查询刷新推送指令发送
     */
    public static void refreshByBpm(Long shid)  throws Exception {
        // Run after a document changes. It refreshes the home item for the document's handler and
        // delegate, marks every 'sh' message about this document as handled, then resends the
        // current to-do and urge counts to the user read back from those messages.
        try (Db gdba = Db.makeConn()) {
            SsLog.print("updateSHByBeacon:" + shid);

            String sql11 = "select SHRYID,DLRYID from SH where SHID=:shid";
            SqlCmd sqlc = new SqlCmd(sql11);
            sqlc.wrLongParm("shid", shid);
            SsLog.print("updateSHByBeacon："+sqlc.doCmd);
            Map<String, Object> list = gdba.doSelMapByC(sqlc);

            List<Long> yhids = new ArrayList<>();

            if (!list.isEmpty()) {
                // The handler and the delegate (when present and different) form the user list, so
                // at most two users are refreshed; an empty result leaves the list empty and skips
                // the refresh loop.
                Long ryid = Long.valueOf(String.valueOf(list.get("shryid")));
                yhids.add(ryid);

                Long dlryid = null;
                if (list.get("dlryid")!=null) {
                    dlryid = Long.valueOf(String.valueOf(list.get("dlryid")));
                }

                if (dlryid != null && !yhids.contains(dlryid)) yhids.add(dlryid);
            }

            SsLog.print("updateSHByBeacon_yhids:" + yhids);

            // 查还有没有其他未完成的单据
            for (Long yhid : yhids) {
                // A document still counts as outstanding when SHYJM is 1, CSC is set and SHLBM is
                // not 95. nvl makes a null SHLBM count as 0, so such rows are included.
                sql11 = "select * from SH where (SHRYID=:shryid or DLRYID=:dlryid) and SHYJM=1 and nvl(SHLBM,0)<>95 and CSC is not null";
                sqlc = new SqlCmd(sql11);
                sqlc.wrLongParm("shryid", yhid);
                sqlc.wrLongParm("dlryid", yhid);
                gdba.doSelByC(sqlc);

                // 续写首页
                SsLog.print("updateSHByBeacon+RefreshSY:" + yhid + "，" + gdba.rowNum);

                // The third argument is true only when rowNum is 0 or less, i.e. no outstanding
                // document remains for this user.
                MdU.refreshHome(yhid, "dbgg", gdba.rowNum <= 0);
            }

            // 保存设置消息已办理的信息
            String sql1 = "update XXJSRY set BLSJ=sysdate where XXID in (select XXID from XX where DXM='sh' and DXID=:shid) ";
            // Every recipient row of every XX message tied to this document gets the same handled
            // time. The commit follows straight after, so the count queries below run on the
            // committed state.
            SqlCmd sqlCmd1 = new SqlCmd(sql1);
            sqlCmd1.wrLongParm("shid", shid);
            gdba.doModByC(sqlCmd1);

            gdba.commit();

            String sql2 = " select RYID from XXJSRY where XXID in (select XXID from XX where DXM='sh' and DXID=:shid and BLSJ is not null) ";
            SqlCmd sqlCmd2 = new SqlCmd(sql2);
            sqlCmd2.wrLongParm("shid", shid);
            // doSelFieldByC yields a single value here, so only one RYID from the handled rows is
            // used to pick whose sessions get the refreshed counts.
            Object ryidList = gdba.doSelFieldByC(sqlCmd2);
            if (ryidList != null) {
                long yhId = Long.parseLong(String.valueOf(ryidList));
                if(AppB.userMap.containsKey(yhId)) {
                    for (IoSession session : AppB.userMap.get(yhId)) {
                        if (session != null) {
                            // The user id used for the count queries is read from each session's
                            // SERVICE_INFO attribute, not taken from yhId.
                            Long userid=Long.valueOf(String.valueOf(session.getAttribute("SERVICE_INFO")));

                            sendTaskRt(userid,session,gdba);
                            sendUrgeRt(userid,session,gdba);
                        }
                    }
                }

                //状态推送数据发送到手机端
                if(AppB.mdUserMap.containsKey(yhId)) {
                    // Mobile sessions receive only the urge count; the to-do count goes to desktop
                    // sessions only.
                    for (IoSession val : AppB.mdUserMap.get(yhId)) {
                        if(val!=null) {
                            Long userid=Long.valueOf(String.valueOf(val.getAttribute("SERVICE_INFO")));

                            sendUrgeRt(userid,val,gdba);
                        }
                    }
                }
            }
        }
    }

    /**
     * 发送待办消息数量
     */
    public static void sendTaskRt(Long userid,IoSession session,Db gdba) throws Exception {
        // HTML escaping is off so characters such as '<', '>' and '=' in the content stay literal
        // in the JSON instead of becoming unicode escapes.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        String sql = "select XXJSRY.XXJSRYID,XXJSRY.TOKEN,XX.XXID,XX.CSC,XX.DXM,XX.DXID,XX.SFHZ,XX.XXLBM"
                + " from XXJSRY,XX where XXJSRY.XXID = XX.XXID and XXJSRY.ryid='" + userid
                + "' and XX.XXLBM=61 and (XXJSRY.GBJSSJ is null " + "or (XXJSRY.GBJSSJ is not null"
                + " and TO_CHAR(XXJSRY.GBSJ, 'yyyy-MM-dd HH24:mi:ss') <= TO_CHAR(SYSDATE, 'yyyy-MM-dd HH24:mi:ss')"
                + " and TO_CHAR(XXJSRY.GBJSSJ, 'yyyy-MM-dd HH24:mi:ss') >= TO_CHAR(SYSDATE, 'yyyy-MM-dd HH24:mi:ss'))" + ")"
                + " and XX.SFZM=1" + " and (XXJSRY.YDSJ is null and XXJSRY.BLSJ is null)" + " order by XX.XXID";
        // Selects the user's unread, unhandled scrolling to-do rows (category 61). A row qualifies
        // when it has no GBJSSJ, or when the current time lies between GBSJ and GBJSSJ. The times
        // are compared as 'yyyy-MM-dd HH24:mi:ss' strings, which sort the same way as the times
        // themselves.
        gdba.doSel(sql);
        SsLog.print("消息走马xxlb=61："+sql+" count="+gdba.rowNum);

        // 用户消息推送
        if (gdba.rowNum > 0) {
            // When rows exist, one command 30 is sent that carries the ids, token and object
            // fields of the row read by the rd*Col calls, together with the total count in
            // msgContent.
            BtcCmdB command = new BtcCmdB();
            command.cmd = 30;
            command.recRyId = gdba.rdLongCol("xxjsryid");
            if (gdba.rdBoolCol("sfhz")) {
                command.echo = 1;
            } else {
                command.echo = 0;
            }
            command.msgId = gdba.rdLongCol("xxid");

            Map<String, Object> sendMap2 = new HashMap<String, Object>();
            sendMap2.put("token", gdba.rdStrCol("token"));
            sendMap2.put("xxlb", gdba.rdIntCol("xxlbm"));
            sendMap2.put("dxm", gdba.rdStrCol("dxm"));
            sendMap2.put("dxid", gdba.rdLongCol("dxid"));
            // The count shown is rowNum, e.g. 4 pending to-dos give "有待办(4)" with count 4.
            sendMap2.put("msgContent", "{msg:\"有待办(" +gdba.rowNum + ")\",count:" + gdba.rowNum + "}");
            sendMap2.put("csc",gdba.rdStrCol("csc"));

            String sendMsgContent = gson.toJson(sendMap2);
            doSendMsg(command, sendMsgContent, session);
        } else {
            // With no rows a zero count is still sent, with xxlb as the integer 61 and no message
            // ids, so a client that showed a previous count is told it is now 0.
            BtcCmdB command = new BtcCmdB();
            command.cmd = 30;

            Map<String, Object> sendMap = new HashMap<String, Object>();
            sendMap.put("msgContent", "{msg:\"有待办(0)\",count:0}");
            sendMap.put("xxlb", 61);

            String sendMsgContent = new Gson().toJson(sendMap);
            doSendMsg(command, sendMsgContent, session);
        }
    }

    /**
     * 发送催办消息数量
     */
    public static void sendUrgeRt(Long userid,IoSession session,Db gdba) throws Exception {
        // Same query shape and reply as sendTaskRt, but for urge messages (category 11). NR and
        // XSHYID are also read so that a single pending message can be shown as text and tagged
        // with its room.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        String sql = "select XXJSRY.XXJSRYID,XXJSRY.TOKEN,XX.XXID,XX.NR,XX.DXM,XX.DXID,XX.SFHZ,XX.XXLBM,XX.XSHYID"
                + " from XXJSRY,XX where XXJSRY.XXID = XX.XXID and XXJSRY.ryid='" + userid
                + "' and XX.XXLBM=11 and (XXJSRY.GBJSSJ is null " + "or (XXJSRY.GBJSSJ is not null"
                + " and TO_CHAR(XXJSRY.GBSJ, 'yyyy-MM-dd HH24:mi:ss') <= TO_CHAR(SYSDATE, 'yyyy-MM-dd HH24:mi:ss')"
                + " and TO_CHAR(XXJSRY.GBJSSJ, 'yyyy-MM-dd HH24:mi:ss') >= TO_CHAR(SYSDATE, 'yyyy-MM-dd HH24:mi:ss'))" + ")"
                + " and XX.SFZM=1" + " and (XXJSRY.YDSJ is null and XXJSRY.BLSJ is null)" + " order by XX.XXID";
        gdba.doSel(sql);
        SsLog.print("消息走马xxlb=11："+sql+" count="+gdba.rowNum);

        // 普通消息（催办）推送
        if (gdba.rowNum > 0) {
            BtcCmdB command = new BtcCmdB();
            command.cmd = 30;

            // recRyId holds the XXJSRY id of the row read, matching what the ordinary branch of
            // sendMsg sends.
            command.recRyId = gdba.rdLongCol("xxjsryid");

            if (gdba.rdBoolCol("sfhz")) {
                command.echo = 1;
            } else {
                command.echo = 0;
            }
            command.msgId = gdba.rdLongCol("xxid");
            command.nmId = gdba.rdLongCol("xshyid");

            Map<String, Object> sendMap1 = new HashMap<String, Object>();
            sendMap1.put("token", gdba.rdStrCol("token"));
            sendMap1.put("xxlb", gdba.rdIntCol("xxlbm"));
            sendMap1.put("dxm", gdba.rdStrCol("dxm"));
            sendMap1.put("dxid", gdba.rdLongCol("dxid"));

            // Only when exactly one row is pending is its stored text shown, with the paragraph
            // markup removed; otherwise the summary "有催办(n)" is shown.
            if(gdba.rowNum==1) {
                sendMap1.put("msgContent", "{msg:\"" + gdba.rdStrCol("nr").replaceAll("<av:Paragraph><av:Run xml:lang=\"zh-cn\">", "").replaceAll("</av:Run></av:Paragraph>", "") + "\",count:" + gdba.rowNum + "}");
            }else {
                sendMap1.put("msgContent", "{msg:\"有催办(" + gdba.rowNum + ")\",count:" + gdba.rowNum + "}");
            }
            String sendMsgContent1 = gson.toJson(sendMap1);
            doSendMsg(command, sendMsgContent1, session);
        } else {
            BtcCmdB command = new BtcCmdB();
            command.cmd = 30;
            Map<String, Object> sendMap = new HashMap<String, Object>();
            sendMap.put("msgContent", "{msg:\"有催办(0)\",count:0}");
            // The zero-count reply sends xxlb as the string "11", whereas sendTaskRt's zero reply
            // uses the integer 61.
            sendMap.put("xxlb", "11");
            String sendMsgContent = new Gson().toJson(sendMap);
            doSendMsg(command, sendMsgContent, session);
        }
    }

    /**
     * 计算未读消息
     */
    private static int selMsgNum(Long yhid, Integer xxlbm,String dxm,String type) throws Exception{
        // Returns how many matching unread, unhandled, scrolling rows the user has for a category,
        // using its own connection that the finally block closes. Category 1 is always 1, 60 is
        // always 0, and any category not handled here is 0.
        Db wdgdba = null;
        try {
            String sql="";

            wdgdba = Db.makeConn();

            //系统消息
            if (xxlbm==1) {
                // Returns before any query is run; the finally block still closes the connection
                // just opened.
                return 1;
            }
            //催办消息
            else if(xxlbm==11) {
                // Urge and to-do counts cover all of the user's rows in that category. The object
                // category below is narrowed further by object name and CSC type.
                sql = "select XXJSRY.RYID from XXJSRY,XX where XXJSRY.XXID=XX.XXID"
                        + " and XXJSRY.RYID=" + yhid
                        + " and XX.XXLBM=11"
                        + " and (" + "XXJSRY.GBJSSJ is null" + " or (" + "XXJSRY.GBJSSJ is not null"
                        + " and TO_CHAR(XXJSRY.GBSJ,'yyyy-MM-dd HH24:mi:ss') <= TO_CHAR(SYSDATE,'yyyy-MM-dd HH24:mi:ss')"
                        + " and TO_CHAR(XXJSRY.GBJSSJ,'yyyy-MM-dd HH24:mi:ss') >= TO_CHAR(SYSDATE,'yyyy-MM-dd HH24:mi:ss')"
                        + ")" + ")"
                        + " and XX.SFZM=1"
                        + " and (XXJSRY.YDSJ is null and XXJSRY.BLSJ is null)";
                wdgdba.doSel(sql);

                return wdgdba.rowNum;
            }
            //对象消息
            else if(xxlbm==50) {
                // For object messages the CSC must contain the literal "type":"file" for the file
                // count. The object count matches only the literal "type":"obj" followed by a
                // closing quote.
                if(type.equals("file")) {
                    sql = "select XXJSRY.RYID from XXJSRY,XX where XXJSRY.XXID = XX.XXID"
                            + " and XXJSRY.RYID=" + yhid
                            + " and XX.XXLBM=50"
                            + " and XX.DXM=:dxm"
                            + " and XX.CSC like '%\"type\":\"file\"%'"
                            + " and (" + "XXJSRY.GBJSSJ is null" + " or (" + "XXJSRY.GBJSSJ is not null"
                            + " and TO_CHAR(XXJSRY.GBSJ,'yyyy-MM-dd HH24:mi:ss') <= TO_CHAR(SYSDATE,'yyyy-MM-dd HH24:mi:ss')"
                            + " and TO_CHAR(XXJSRY.GBJSSJ,'yyyy-MM-dd HH24:mi:ss') >= TO_CHAR(SYSDATE,'yyyy-MM-dd HH24:mi:ss')" + ")" + ")"
                            + " and XX.SFZM=1"
                            + " and (XXJSRY.YDSJ is null and XXJSRY.BLSJ is null)";
                }
                else if(type.equals("object")) {
                    sql = "select XXJSRY.RYID from XXJSRY,XX where XXJSRY.XXID=XX.XXID"
                            + " and XXJSRY.RYID=" + yhid
                            + " and XX.XXLBM=50"
                            + " and XX.DXM=:dxm"
                            + " and XX.CSC like '%\"type\":\"obj\"%'"
                            + " and (" + "XXJSRY.GBJSSJ is null" + " or (" + "XXJSRY.GBJSSJ is not null"
                            + " and TO_CHAR(XXJSRY.GBSJ,'yyyy-MM-dd HH24:mi:ss') <= TO_CHAR(SYSDATE,'yyyy-MM-dd HH24:mi:ss')"
                            + " and TO_CHAR(XXJSRY.GBJSSJ,'yyyy-MM-dd HH24:mi:ss') >= TO_CHAR(SYSDATE,'yyyy-MM-dd HH24:mi:ss')"
                            + ")" + ")"
                            + " and XX.SFZM=1"
                            + " and (XXJSRY.YDSJ is null and XXJSRY.BLSJ is null)";
                }

                SsLog.print("对象走马："+dxm+"，"+type+"，数量:"+sql);
                SqlCmd sqlc = new SqlCmd(sql);
                // dxm is bound as a parameter, while the user id is joined into the SQL text as a
                // number.
                sqlc.wrStrParm("dxm", dxm);
                wdgdba.doSelByC(sqlc);

                return wdgdba.rowNum;
            }
            //通知消息
            else if(xxlbm==60) {
                return 0;
            }
            //待办消息
            else if(xxlbm == 61) {
                sql = "select XXJSRY.RYID from XXJSRY,XX where XXJSRY.XXID=XX.XXID"
                        + " and XXJSRY.RYID=" + yhid
                        + " and XX.XXLBM=61"
                        + " and (" + "XXJSRY.GBJSSJ is null" + " or (" + "XXJSRY.GBJSSJ is not null"
                        + " and TO_CHAR(XXJSRY.GBSJ,'yyyy-MM-dd HH24:mi:ss') <= TO_CHAR(SYSDATE,'yyyy-MM-dd HH24:mi:ss')"
                        + " and TO_CHAR(XXJSRY.GBJSSJ,'yyyy-MM-dd HH24:mi:ss') >= TO_CHAR(SYSDATE,'yyyy-MM-dd HH24:mi:ss')"
                        + ")" + ")"
                        + " and XX.SFZM=1"
                        + " and (XXJSRY.YDSJ is null and XXJSRY.BLSJ is null)";
                wdgdba.doSel(sql);

                return wdgdba.rowNum;
            }
        }
        finally {
            if(wdgdba!=null)wdgdba.close();
        }

        // Reached only for categories that match none of the branches above.
        return 0;
    }

    /**
     * 检测否发送过离线消息
     *
     */
    private static boolean hasPush(Long yhid, String sydm,Long xshyid) {
        // Returns true when no SXTS row with TSSJ set exists for the user and page (or room),
        // meaning a push has not yet been recorded. When the lookup throws, it logs the error and
        // also returns true, so a failure leans toward pushing.
        try(Db gdba = Db.makeConn()) {
            String sql;

            SqlCmd sqlc;
            if(xshyid==null) {
                // Page codes are compared in stored form: outside debug mode a code that is not
                // already 32 characters long is converted with PageU.md5PageName, the same rule
                // modSxts applies when writing.
                if(!AppB.inDebug&&sydm.length()!=32) sydm = PageU.md5PageName(sydm);

                sql = "select RYID from SXTS where TSSJ is not null and RYID=:yhid and SYDM=:sydm and SFTX=1";
                sqlc = new SqlCmd(sql);
                sqlc.wrLongParm("yhid", yhid);
                sqlc.wrStrParm("sydm", sydm);
            }
            else {
                sql = "select RYID from SXTS where TSSJ is not null and RYID=:yhid and XSHYID=:xshyid";
                sqlc = new SqlCmd(sql);
                sqlc.wrLongParm("yhid", yhid);
                sqlc.wrLongParm("xshyid", xshyid);
            }
            gdba.doSelByC(sqlc);

            // Any matching row, whatever its count, means already pushed.
            return gdba.rowNum==0;
        }catch(Exception e) {
            log4j.error("BtcU.hasPush() 异常",e);
        }

        return true;
    }

    /**
     * 刷新已登录用户的推送信息
     */
    public static void modSxts(List<Long> yhidList,String sydm,Long xshyid) {
        // Records that a refresh push was made, either per active device for a home page code or
        // per user for a room. Errors are logged and swallowed, so the caller never sees a
        // failure.
        String yhids= StringUtils.join(yhidList,",");

        try(Db gdba = Db.makeConn()) {
            if(xshyid==null) {
                SsLog.print("这个首页"+sydm+"有首页推送");

                // Applies the same 32-character rule as hasPush, so rows written here match what
                // hasPush looks up.
                if(!AppB.inDebug&&sydm.length()!=32) sydm=PageU.md5PageName(sydm);
                for(Long yhid : yhidList) {
                    // Only active devices (RYSBZTM 1) of device categories 51 or 61 get a row; a
                    // user with no such device gets nothing written.
                    String sql_sb="select RYSBID from RYSB where RYID=:yhid and RYSBZTM=1 and (FWSBLBM=51 or FWSBLBM=61)";
                    SqlCmd sqlc=new SqlCmd(sql_sb);
                    sqlc.wrLongParm("yhid", yhid);
                    List<Object> list=gdba.doSelListByC(sqlc);

                    for(Object item : list) {
                        Long yhsbid=Long.valueOf(String.valueOf(item));

                        String sql="select SXTSID from SXTS where RYSBID=:yhsbid and SYDM=:sydm ";
                        sqlc=new SqlCmd(sql);
                        sqlc.wrLongParm("yhsbid", yhsbid);
                        sqlc.wrStrParm("sydm", sydm);
                        gdba.doSelByC(sqlc);

                        // Insert-or-update on device and page: a new row or the existing SXTSID
                        // row is set to SFTX 1 with the current time, and each device's change is
                        // committed on its own.
                        if(gdba.rowNum==0) {
                            SsLog.print("没找到这个设备"+yhsbid+"的刷新推送数据，准备插入");
                            SxtsPo sxts=new SxtsPo();
                            sxts.setRyid(yhid);
                            sxts.setRysbid(yhsbid);
                            sxts.setSydm(sydm);
                            sxts.setSftx(1);
                            sxts.setTssj(new Timestamp(System.currentTimeMillis()));

                            gdba.doInsPo(sxts,Set.of("ryid","rysbid","sydm","sftx","tssj"));
                        }
                        else {
                            SxtsPo sxts=new SxtsPo();
                            sxts.setSxtsid(gdba.rdLongCol("sxtsid"));//主键
                            sxts.setRyid(yhid);
                            sxts.setRysbid(yhsbid);
                            sxts.setSydm(sydm);
                            sxts.setSftx(1);
                            sxts.setTssj(new Timestamp(System.currentTimeMillis()));

                            gdba.doUpdPo(sxts,Set.of("sxtsid","ryid","rysbid","sydm","sftx","tssj"));
                        }
                        gdba.commit();
                    }
                }
            }
            else {
                for(Long yhid : yhidList) {
                    SsLog.print("没找到刷新推送数据，准备插入");
                    // The room path first makes sure a row exists for each user and room, inserted
                    // with no time, so the single update below has a row to stamp for every listed
                    // user.
                    String sql="select count(1) zs from SXTS where RYID=:yhid and XSHYID=:xshyid";
                    SqlCmd sqlc=new SqlCmd(sql);
                    sqlc.wrLongParm("yhid", yhid);
                    sqlc.wrLongParm("xshyid", xshyid);
                    gdba.doSelByC(sqlc);

                    // An existing row is left as is here; its TSSJ is refreshed by the update that
                    // follows.
                    if(gdba.rdLongCol("zs")==0L) {
                        SxtsPo sxts=new SxtsPo();
                        sxts.setRyid(yhid);
                        sxts.setXshyid(xshyid);

                        gdba.doInsPo(sxts,Set.of("ryid","xshyid"));
                    }
                }

                // The user ids are joined into the IN list as text, e.g. [5, 7] becomes "5,7". All
                // listed users get the same sysdate in one statement before a single commit.
                String sql="update SXTS set TSSJ=sysdate where RYID in("+yhids+") and XSHYID=:xshyid";
                SqlCmd sqlc=new SqlCmd(sql);
                sqlc.wrLongParm("xshyid", xshyid);
                gdba.doModByC(sqlc);

                gdba.commit();
            }
        }catch(Exception e) {
            log4j.error("BtcU.modSxts() 异常",e);
        }
    }
}
