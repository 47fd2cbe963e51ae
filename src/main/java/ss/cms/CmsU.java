/*
 * Manages content items that are stored both as NR table rows and as folders under AppB.appRoot.
 * An id of the form userId-nrid[_n...] is mapped by cmptBaseDir and cmptDir to a folder that holds
 * a JSON design file, data/, ori/, privateData/ and a thumbnail. doMakeCms inserts the row,
 * derives the id, lays out the uploaded files and writes the design, and it commits only after all
 * of that finishes. Most readers go through rdDgnFile, and rdCmsParmById turns a design back into
 * a CmsRunB whose privateDataMap holds sequence and a children list of maps; wrDgnFileByC and
 * doDelCcms write that map back. rdChgList checks each child's change records against a time to
 * build old/new pairs, and the other helpers pick play files, look up tool data, test for plain
 * text and split TIFF pages into images.
 */
package ss.cms;

import base.po.NrPo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.media.jai.codec.BMPEncodeParam;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.file.FileU;
import ss.cmn.str.StrUuid;
import ss.cmn.str.StrWeb;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.log.SsLog;

/**
 * Has no instance state; the helpers share only the files under AppB.appRoot and AppB.webRoot and
 * the database connections they open or receive.
 */
public class CmsU 
{
    private final static Logger log4j= LogManager.getLogger(CmsU.class);

    /**
     * 生成Cms：写NR表、计算cmsId、加工文件并提交
     * 
     * @param cms
     * @param aParam
     * @param dxm
     * @param dxid
     * @return
     * @throws Exception
     */
    public static CmsRunB doMakeCms(CmsRunB cms, Map<String, String> aParam, String dxm, Long dxid)
        throws Exception 
    {
        // The connection lives only for this call. The commit is reached only when the insert, the
        // id derivation and the file work all finish, so an exception skips the commit and is
        // logged, then rethrown.
        try(Db gdba= Db.makeConn())
        {
            // 生成NR表记录，得到cms.nrid，再由此计算cms.cmsId
            doMakeCmsDb(cms, dxm, dxid, gdba);
            // The id needs nrid from the insert and userId set by the caller, e.g. userId "U7" and
            // nrid 42 give "U7-42"; doMakeCmsFile builds every folder from this id, so it must be
            // set before that call.
            cms.cmsId= CmsU.cmptCmsId(cms.nrid, cms.userId);
                
            // 加工文件并更新文件路径
            CmsU.doMakeCmsFile(cms, aParam);
            gdba.commit();
        }
        catch(Exception e)
        {
            log4j.error("CmsU.makeCms( 异常", e);
            throw e;
        }
        
        return cms;
    }

    /**
     * doMakeCms()的子程序
     * 生成NR表，只有顶层1个NR!
     * 
     * @param cms
     * @param dxm
     * @param dxid
     * @param gdba
     * @return
     * @throws Exception
     */
    public static Long doMakeCmsDb(CmsRunB cms, String dxm, Long dxid, Db gdba) 
        throws Exception
    {
        NrPo nrPojo= new NrPo();
        nrPojo.setNrlbm(cms.type);
        nrPojo.setNrjslbm(cms.ttype);
        nrPojo.setMc(cms.desc);
        
        nrPojo.setDxm(dxm);
        nrPojo.setDxid(dxid);    
        // Only the five listed columns are inserted, and nrid is read back from nrPojo right
        // after, so its value comes from what doInsPo puts into the object.
        gdba.doInsPo(nrPojo, Set.of("nrlbm","nrjslbm","mc","dxm","dxid"));
        // cms.nrid is set here as a side effect as well as returned; doMakeCms relies on the
        // field, not on the return value.
        cms.nrid= nrPojo.getNrid();
        
        return cms.nrid;
    }

    /**   
     * 
     * doMakeCms()的子程序
     * 加工上传文件，直接返回true
     * 
     * @param cms   待加工的cms
     * @param aParam    上传文件的所在路径、改名等信息 
     * @return
     */
    public static boolean doMakeCmsFile(CmsRunB cms, Map<String, String> aParam)
    {
        // 加工成design、data、ori、thumbnail四类文件
        // design是设计文件
        // data是存播放形式的文件
        // ori是存上传的原文文件
        // thumbnail是缩略图文件
        
        // 初始化privateDataMap
        initPrivateData(cms);
        
        // nrid转路径，并确认用户目录存在
        String id = cms.cmsId;
        // initPrivateData above replaces any existing privateDataMap with sequence 0 and an empty
        // children list, so the design written at the end describes an item with no children. The
        // item folder is created before any file is moved into it.
        String lj= cmptDir(id);
        File ljPath= new File(AppB.appRoot+ lj);
        if (!ljPath.exists()) 
            ljPath.mkdirs();
        
        // 第一步：上传文件的路径
        String uploadDataPath= null;
        String uploadThumPath= null;
        if(aParam != null)
        {
            // Both keys are optional; a blank or missing value skips that step.
            uploadDataPath = aParam.get("uploadDataPath");
            uploadThumPath = aParam.get("uploadThumPath");
        }
        
        // 第二步：对文件进行移动和拷贝
        String fileName;
        String oriPath;
        String dataPath;
        String thumPath;
        // aParam cannot be null inside this branch, because a non-blank uploadDataPath can only
        // have come from it.
        if(StringUtils.isNotBlank(uploadDataPath))
        {
            // baseName becomes the stored file name in both ori/ and data/.
            fileName= aParam.get("baseName");
            // ori下存储同名原文件
            oriPath= cmptDir(cms.cmsId)+ "ori/";
            // isInsideDir rejects names that normalize outside ori/ or onto ori/ itself, such as
            // "../design" or ".", before anything is moved.
            if(fileName != null && !isInsideDir(AppB.appRoot+ oriPath, fileName))
                throw new IllegalArgumentException("baseName: "+ fileName);
            // An upload path given relative as data/cms/... is made absolute first; other paths
            // are used as given. The upload is moved, so it no longer exists at its old location.
            FileU.moveFile(fixUlFileNameByRealFileName(uploadDataPath), AppB.appRoot+ oriPath+ fileName);
            // data放最终需显示的格式的文件，先同原文件
            dataPath= cmptDir(cms.cmsId)+ "data/";
            // data/ starts as a copy of the original, so its file can later be replaced by a
            // display format while ori/ keeps the upload.
            FileU.copyFile(AppB.appRoot+ oriPath+ fileName, AppB.appRoot+ dataPath+ fileName);
        }
        
        if(StringUtils.isNotBlank(uploadThumPath))
        {
            // The thumbnail is a single file named thumbnail directly in the item folder, the same
            // path rdThnFileName returns for a child.
            thumPath= cmptDir(cms.cmsId)+ "thumbnail";
            FileU.moveFile(uploadThumPath, AppB.appRoot+ thumPath);
        }
        
        // 第三步：更新设计文件内容
        wrDgnFileByC(cms);
        
        // Every path that returns normally gives true.
        return true;
    }

    /**
     * 删除Ccms
     *    jlztm=1：整个目录删除，并从parentCms的children中移除此child
     *    其他：仅把此child的jlztm标记为25
     * 
     * @param id
     * @param jlztm
     * @param child
     * @param parentCms
     * @throws Exception
     */
     public static void doDelCcms(String id, int jlztm, Map<String, Object> child, CmsRunB parentCms)
        throws Exception 
    {
        // jlztm 1 is a hard delete; any other value is a soft delete that only marks the child
        // with status 25.
        if(jlztm==1)
        {
            // cmptBaseDir stops before the user levels, so the removed folder is the shared base
            // for this id and everything under it goes, including deeper "_" levels and every user
            // subfolder.
            File nrFolder = new File(AppB.appRoot+ cmptBaseDir(id));
            FileUtils.deleteDirectory(nrFolder); 
            
            // 从父内容的children中移除
            List<Map<String, Object>> children= (List<Map<String, Object>>)parentCms.privateDataMap.get("children");
            // The child is matched by Map.equals in the parent's children list, which must be
            // present in privateDataMap; if no entry is equal, the list stays unchanged.
            children.remove(child);
        }
        else
        {
            // rdChgList treats children with jlztm 25 as deletions.
            child.put("jlztm", 25);
        }
        
        // 父内容的design文件
        wrDgnFileByC(parentCms);
    }

    /**   
     * 读取cms工具
     * 
     * @param toolType
     * @param nrjslbm
     * @param nrlbm
     * @param gdba
     * @return 工具的cms.data文件内容，找不到工具时为null
     * @throws SQLException
     */
    public static String rdCmsTool(int toolType, int nrjslbm, int nrlbm, Db gdba)
        throws SQLException
    {
        // ------ (1) hit records by nrjslbm and nrlbm
        String sql= "select NRGJH from NRGJ where NRJSLBM=:nrjslbm and NRLBM=:nrlbm and NRGJLBM=:xgnrlbm order by SFMR desc";
        // The first lookup needs both nrjslbm and nrlbm to match for the given tool type; ordering
        // by SFMR descending puts the rows with the highest SFMR first.
        SqlCmd sqlCommand= new SqlCmd(sql);
        sqlCommand.wrIntParm("nrjslbm", nrjslbm);
        sqlCommand.wrIntParm("nrlbm", nrlbm);
        sqlCommand.wrIntParm("xgnrlbm", toolType);
        gdba.doSelByC(sqlCommand);
        SsLog.print("===========loadPiYueNrDesignAndPlayerData=======sql:" + sqlCommand.doCmd);
        
        // ------ (2) hit records later by only nrjslbm
        if (gdba.rowNum == 0) 
        {
            // Runs only when the exact lookup found nothing: the nrlbm condition is dropped, so
            // any tool of this type for the nrjslbm qualifies.
            sql= "select NRGJH from NRGJ where NRJSLBM=:nrjslbm and NRGJLBM=:xgnrlbm order by SFMR desc";
            sqlCommand= new SqlCmd(sql);
            sqlCommand.wrIntParm("nrjslbm", nrjslbm);
            sqlCommand.wrIntParm("xgnrlbm", toolType);
            gdba.doSelByC(sqlCommand);
        }

        // nrgjh is read from the result of whichever query ran last; zero rows or a blank id means
        // there is no tool and the result is null.
        String playerId= gdba.rowNum== 0? null: gdba.rdStrCol("nrgjh");
        if(StringUtils.isBlank(playerId))
            return null;
        
        // The tool content is read from WEB-INF/cms/<nrgjh>.cms.data under the web root, not the
        // app root used for item folders.
        String ret= FileU.rdStr(AppB.webRoot+ "WEB-INF/cms/"+ playerId + ".cms.data");
        return ret;
    }

    /**  
     * 输出播放所需的design与data
     * 
     * @param design 设计文件
     * @param id
     * @param ttype nrjslbm
     * @param data 工具数据
     * @param out 输出
     * @throws Exception  
     *   
     */
    public static void doWrCmsPlayByA(JsonObject design, String id, int ttype, String data, Writer out)
        throws Exception 
    {
        Gson gson= new Gson();

        //区分多种类型
        if(hasFilePathByTtype(ttype))
        {
            // 只有有file的类型需要path
            String path=  rdPlayFileName(id);
            // The path is relative to AppB.appRoot and is written into the caller's design object,
            // which is changed in place.
            SsLog.print("resDesign添加其他内容path：" + path);
            design.addProperty("filePath", path); 
        }

        //资源附件
        List<String> privateDataFileNamelist= rdPrivateDataFileNameList(id);
        // privateDataFiles is added only when privateData/ holds at least one regular file.
        if(!privateDataFileNamelist.isEmpty()) 
            design.add("privateDataFiles", gson.toJsonTree(privateDataFileNamelist, ArrayList.class));

        
        // 返回design和data等字段
        JsonObject result= new JsonObject();
        // design is always sent as an empty string; the design object travels as resDesign, and
        // ssCode 0 signals success.
        result.addProperty("design", ""); 
        result.add("resDesign", design);
        result.addProperty("data", data);
        result.addProperty("ssCode", 0); //成功;
        
        // The writer is flushed but left open for the caller.
        out.write(gson.toJson(result));
        out.flush();
    }

    public static boolean hasFilePathByTtype(int Ttype)
    {
        boolean hasPath;
        
        // Only nrjslbm 1110, 150, 810 and 910 have no play file; every other value, including
        // unknown ones, gets a filePath.
        switch(Ttype) 
        {
            case 1110:
            case 150:  //细胞
            case 810:  //rtf
            case 910:  //html
                hasPath= false;
                break;
            default:
                hasPath= true;
                break;
        }
    
        return hasPath;
    }

    /**
     * Get private data file name list of cms 
     * 
     * @param nrid
     * @return 相对于AppB.appRoot的文件路径列表
     */
    public static List<String> rdPrivateDataFileNameList(String nrid)
    {
        List<String> result= new ArrayList<>();
        // The argument must be a full cmsId, because cmptDir splits it on "-".
        String privateDataFolder= AppB.appRoot+ cmptDir(nrid)+ "privateData/";
        File privateData= new File(privateDataFolder);
        if(privateData.exists())
        {
            File[] files= privateData.listFiles();
            for(File file: files) 
            {
                // Subfolders are skipped. Each path loses the appRoot prefix by length, e.g.
                // appRoot /srv/app/ and /srv/app/data/cms/x/privateData/a.png give
                // data/cms/x/privateData/a.png, which holds only when the absolute path starts
                // with appRoot as written.
                if(file.isFile()) 
                    result.add(file.getAbsolutePath().substring(AppB.appRoot.length()));
            }
        }
        
        return result;
    }
    
    /**  
     * 读设计文件，返回其中第一个子节点的thumbnail路径
     *   
     * @param nrid
     * @return
     * @throws Exception
     */
    public static String rdThnFileName(String nrid) 
        throws Exception 
    {
        JsonObject jsonObject = rdDgnFile(nrid);
        JsonObject privateData= jsonObject.get("privateData").getAsJsonObject();
        if (privateData == null)
            return null;

        JsonArray children= privateData.get("children").getAsJsonArray();
        if (children == null || children.isEmpty())
            return null;

        // Only the first child counts. Its ID is a full cmsId, and the returned path is relative
        // to AppB.appRoot, matching where doMakeCmsFile moves a thumbnail.
        String firstNrid= children.get(0).getAsJsonObject().get("ID").getAsString();
        String path = cmptDir(firstNrid) + "thumbnail";
        
        return path;
    }

    /**
     * cmsId的格式为：用户id + "-" + nr表id
     * 
     * @param nrDbId
     * @param yhid
     * @return
     */
    public static String cmptCmsId(long nrDbId, String yhid)
    {
        // cmptDir takes everything before the first "-" as the user id and splitNridByCmsId takes
        // what follows it, e.g. "U7" and 42 give "U7-42".
        return yhid+ "-"+ nrDbId; 
    }

    /**
     * 根据cmsId 分解出 nrid
     *    对如B-1235_1的内容，取"-"之后、"_"之前的数字部分
     * 
     * @param cmsId
     * @return
     * @throws NumberFormatException
     */
    public static long splitNridByCmsId(String cmsId)
        throws NumberFormatException
    {
        // Without a "-", indexOf gives -1 and the whole string is parsed.
        int index= cmsId.indexOf("-");
        String nrid= cmsId.substring(index+ 1);

        // 如W-1233_1，取_前的部分
        String[] nridParts= nrid.split("_"); 
        // E.g. "B-1235_1" gives "1235_1" and then 1235; a non-numeric remainder throws
        // NumberFormatException.
        if(nridParts.length>= 2)
            nrid= nridParts[0];

        return Long.parseLong(nrid);
    }
    
    public static String splitParentIdByCmsId(String nrid)
    {
        // Drops the last "_" level: "B-2745_2_3" gives "B-2745_2"; an id without "_" comes back
        // unchanged.
        return StringUtils.substringBeforeLast(nrid, "_");
    }
    
    public static String splitRootIdByCmsId(String nrid)
    {
        // Keeps only the part before the first "_": "B-2745_2_3" gives "B-2745".
        return nrid.split("_")[0];
    }
    
    /**    
     * 读取设计文件
     * 当设计文件不存在时抛出DgnFileNoFindExc
     * 
     * @param id
     * @throws IOException 
     */
    public static JsonObject rdDgnFile(String id) 
        throws DgnFileNoFindExc, IOException 
    {
        // The design file sits at the root of the item folder from cmptDir.
        String designFilePath= cmptDir(id)+ "design";
        File designFile= new File(AppB.appRoot+ designFilePath);
        if(designFile.exists())
        {
            //得到设计原文件的JsonObject
            JsonObject obj= JsonParser.parseString(
                FileUtils.readFileToString(designFile, StandardCharsets.UTF_8))
                .getAsJsonObject(); 
            return obj;
        }
            
        // Callers such as isBlankDgnFile and rdChildId declare only IOException, so for them to
        // compile DgnFileNoFindExc must be an IOException subtype or unchecked.
        throw new DgnFileNoFindExc("design文件找不到");
    }
    
    /**
     * 
     * @param privateData
     * @param cmsId
     * @throws Exception
     */
    public static void addPrivateData(Map<String, Object> privateData, String cmsId) 
        throws Exception
    {
        // 获取 design 文件内容
        String designFilePath= cmptDir(cmsId)+ "design";
        // Unlike rdDgnFile, the file is read without an existence check, so a missing design
        // surfaces as the IOException from FileUtils.
        File designFile= new File(AppB.appRoot+ designFilePath);
        JsonObject obj= JsonParser.parseString(
            FileUtils.readFileToString(designFile, StandardCharsets.UTF_8))
            .getAsJsonObject();
        
        // 添加 privateData 属性
        Gson gson= new Gson();
        JsonObject privateDataObj= gson.toJsonTree(privateData).getAsJsonObject();
        // JsonObject.add replaces any existing privateData as a whole, and other design properties
        // are kept; wrDgnFileByC instead rebuilds the whole file.
        obj.add("privateData", privateDataObj);
        
        // 重新写入 design 文件
        FileUtils.writeStringToFile(designFile, gson.toJson(obj), StandardCharsets.UTF_8);
    }
    
    /** 
     * 根据cms写design文件
     * 
     * @param cms
     */
    public static void wrDgnFileByC(CmsRunB cms) 
    {
        Gson gson= new Gson();
        // The design is rebuilt from the CmsRunB alone. Only ID, userID, name, nrjslbm, nrlbm and
        // privateData are written, so any other property an existing design held is gone after
        // this call.
        JsonObject obj= new JsonObject();
        
        // design内容
        obj.addProperty("ID", cms.cmsId);
        obj.addProperty("userID", cms.userId);
        obj.addProperty("name", cms.desc);
        obj.addProperty("nrjslbm", cms.ttype);
        obj.addProperty("nrlbm", cms.type);

        // privateData属性
        JsonElement jsonE= JsonParser.parseString(gson.toJson(cms.privateDataMap));
        // privateDataMap is serialized and reparsed so it can be attached as a JsonElement; a map
        // with sequence and children gives the shape rdCmsParmById reads back.
        obj.add("privateData", jsonE);

        // 写入修改后的内容
        FileU.wrStr(AppB.appRoot+ cmptDir(cms.cmsId)+ "design", gson.toJson(obj)); 
    }
    
    /**   
     * design文件的privateData是否没有子内容
     * 
     * @param cmsid
     * @return
     * @throws IOException 
     */
    public static boolean isBlankDgnFile(String cmsid) 
        throws IOException 
    {
        JsonObject dgn= rdDgnFile(cmsid);
        JsonObject privateData= dgn.get("privateData").getAsJsonObject();
        if (privateData == null)
            return true;

        JsonArray children= privateData.get("children").getAsJsonArray();
        
        // True when privateData has no children entries; unlike hasCcms, nrjslbm plays no part.
        return children == null || children.isEmpty();
    }
    
    /** 
     * 设计文件中'children'属性是否有成员，也就是是否有子内容
     * 
     * @param id cmsId
     * @return  删除判断用          
     */
    public static boolean hasCcms(String id)
        throws Exception 
    {
        JsonObject obj= rdDgnFile(id);
        // Only nrjslbm 150 items are checked for children; every other type returns true, so it
        // counts as having content.
        int nrjslbm= obj.get("nrjslbm").getAsInt();
        if(nrjslbm!= 150)
        {
            //非细胞类型走这里（叶子）
            return true;
        }

        JsonObject privateData= obj.get("privateData").getAsJsonObject();
        if (privateData == null)
            return false;

        JsonArray children= privateData.get("children").getAsJsonArray();
        
        // For type 150 the result is true only when the children array has at least one entry.
        return children != null && !children.isEmpty();
    }
    
    /**   
     * 读data文件内容
     * 
     * @param id
     * @return
     */
    public static String rdDataFile(String id)
    {
        // Reads the file named data inside data/, not the upload that doMakeCmsFile copies there
        // under its baseName.
        String path= cmptDir(id)+ "data/data";
        String ret= FileU.rdStr(AppB.appRoot+ path);
        
        return ret;
    }

    /**
     * 得到cmsId对应的存储目录
     *   在cmptBaseDir()的基础上：
     *     预置用户：追加 用户id/用户id/
     *     其他用户：追加 "U"+补足16位的用户id的后4位/用户id/
     * 
     * @param nrid   就是cmsId
     * @return
     * @throws ArrayIndexOutOfBoundsException
     */
    public static String cmptDir(String nrid) 
        throws ArrayIndexOutOfBoundsException
    {
        SsLog.print("cmptDir() 之 nrid:"+ nrid);
        
        // The user id is everything before the first "-"; an id without "-" still gives a user id
        // here, but cmptBaseDir then throws ArrayIndexOutOfBoundsException.
        String yhid= nrid.split("-")[0];
        String lj= cmptBaseDir(nrid); // 获得lj 公共部分
        if (CmsC.CMS_ofPreSet.contains(yhid))
        {
            // Preset users in CmsC.CMS_ofPreSet get their id twice, so a preset id X gives the
            // base path plus X/X/.
            lj+= yhid+ "/"+ yhid+ "/";
        }
        else
        {
            lj+= "U";
            
            // 补足16位
            String yhidStr= "0000000000000000".substring(0, (16-yhid.length()))+ yhid; 
            
            // The user id is left-padded to 16 characters and its last 4 are kept as a bucket,
            // e.g. "U7-42" gives "00000000000000U7", bucket "00U7", and the full path
            // data/cms/000000/0000/0000/42/U00U7/U7/. A user id longer than 16 characters makes
            // the padding substring throw StringIndexOutOfBoundsException.
            lj+= yhidStr.substring(12)+ "/"+ yhid+ "/"; 
        }
        
        return lj;
    }

    /**   
     * cmsId的格式为 用户id-nrid，由1分N时带"_"后缀，如 B-2745_2_3_4
     * 路径格式：data/cms/补足16位的nrid的第1至6位/第7至10位/第11至14位/nrid/，
     * 其后每个"_"后缀各追加一级目录，如 /2/3/4/
     * 
     * @param nrid
     * @return
     * @throws ArrayIndexOutOfBoundsException
     */
    public static String cmptBaseDir(String nrid)
        throws ArrayIndexOutOfBoundsException
    {
        String[] parts= nrid.split("-");
        // parts[1] throws ArrayIndexOutOfBoundsException when the id has no "-"; text after a
        // second "-" is ignored.
        String nridStr= parts[1];

        // 如果有"_"则去掉后缀，得到nrdb id
        String[] temps= nridStr.split("_"); 
        // The first "_" part is the database id; the rest are sub-item levels.
        nridStr= temps[0];

        // 把nrdb id补足16个字符
        String id= "0000000000000000".substring(0, (16- nridStr.length()))+ nridStr;
        
        // E.g. "U7-2745_2_3": id "0000000000002745" splits into 000000/0000/0027/, then 2745/,
        // then 2/3/, giving data/cms/000000/0000/0027/2745/2/3/. The last two padded digits never
        // appear in a bucket, and database ids longer than 16 digits make the padding substring
        // throw.
        StringBuilder lj= new StringBuilder("data/cms/"+id.substring(0,6)+ "/"+ id.substring(6,10)+ "/"+ id.substring(10,14)+ "/"+ nridStr+ "/");
        
        for (int i= 1; i< temps.length; i++) 
            lj.append(temps[i]).append("/");
        
        return lj.toString();
    }
    
    /**
     * 以"data/cms/"开头的相对路径补成全路径，其他原样返回
     * 
     * @param fileName
     * @return
     */
    public static String fixUlFileNameByRealFileName(String fileName)
    {
        // Only the relative prefix data/cms/ is recognized; such a path gets AppB.appRoot put in
        // front of it.
        if(fileName.startsWith("data/cms/"))
            return AppB.appRoot+ fileName;
        else
            return fileName;
    }

    /**
     * 根据文件扩展名查询nrjslbm，查不到唯一一条时返回9910
     * 
     * @param ext
     * @return
     * @throws Exception
     */
    public static int selNrjslbmByExt(String ext)
        throws Exception
     {
        // Opens its own connection, separate from any caller's transaction.
        try(Db gdba= Db.makeConn())
        {
            // 转义单引号，避免SQL注入
            gdba.doSel("select NRJSLBM from NRJSLB where WJKZM like '%"+ ext.toLowerCase().replace("'", "''")+ "%'");
            // The extension is lower-cased and its quotes are doubled before it goes into a
            // substring LIKE, e.g. "PDF" matches any WJKZM containing pdf. Zero matching rows and
            // several matching rows both give 9910.
            if(gdba.rowNum!= 1)
                return 9910;
            
            return gdba.rdIntCol("nrjslbm");
        }
    }

    /**
     * 取得播放文件的路径
     * 
     * @param nrid
     * @return
     * @throws Exception
     */
    public static String rdPlayFileName(String nrid) 
        throws Exception 
    {
        // The design is loaded through rdCmsParmById. A non-blank baseId switches the folder to
        // that id, while the file name is still resolved from the loaded item's own cmsId and
        // fileName.
        CmsRunB controller = rdCmsParmById(nrid);
        
        // 2分N的内容，共用1分的内容的文件
        if (!StringUtils.isBlank(controller.baseId)) 
            nrid = controller.baseId;

        String realShowPath= cmptDir(nrid)+ "data/"+ rdFileNameByC(controller);
        File file= new File(AppB.appRoot+ realShowPath);
        
        // data下没有文件时，用ori
        if (!file.exists()) 
        {
            // When data/ lacks the chosen name, the same name under ori/ is returned without
            // checking that it exists there; the result is relative to AppB.appRoot.
            realShowPath= cmptDir(nrid)+ "ori/"+ rdFileNameByC(controller);
        } 

        return realShowPath;
    }

    /**  
     * 从design文件读fileName，再确定文件名
     * 
     * @param nrid 
     * @return 文件名
     */
    public static String rdFileName(String nrid) 
    {
        String fileName= null;
        String designPath= AppB.appRoot+ cmptDir(nrid)+ "design";
        String json= FileU.rdStr(designPath);
        JsonObject jsonObject= JsonParser.parseString(json).getAsJsonObject();
        // fileName is optional, and wrDgnFileByC does not write it, so designs written there reach
        // doRdFileName with null.
        if(jsonObject.has("fileName"))
            fileName= jsonObject.get("fileName").getAsString();

        return doRdFileName(nrid, fileName);
    }
    
    /**   
     * 根据cms的cmsId和fileName确定文件名
     */
    public static String rdFileNameByC(CmsRunB cms) 
    {
        return doRdFileName(cms.cmsId, cms.fileName);
    }

    /**  
     * 本方法被rdFileName、rdFileNameByC调用
     * 
     * @param nrid
     * @param fileName
     * @return
     */
    private static String doRdFileName(String nrid, String fileName)
    {
        // A named file that exists in ori/ is returned as is. Otherwise the first data/ entry
        // whose derived base name lacks ".svn" is used, and fileName, possibly null, is the last
        // resort.
        if (StringUtils.isNotBlank(fileName)) 
        {
            File file= new File(AppB.appRoot+ cmptDir(nrid)+ "ori/"+ fileName);
            if (!file.exists()) 
            {
                // ori下没有该文件时，取data下的第一个文件
                String dataFolder = cmptDir(nrid)+ "data/";
                File dataFolderFile = new File(AppB.appRoot+ dataFolder);
                if (dataFolderFile.exists()) 
                {
                    File[] list = dataFolderFile.listFiles();
                    // File.listFiles gives no order, so "first" depends on the file system;
                    // directories are not excluded.
                    for (File f : list) 
                    {
                        String name = FileU.splitBaseName(f.getName(), null);
                        // 去除后台多余文件,如.svn
                        if (!name.contains(".svn")) 
                            return name;
                    }
                }
            }
        } 
        else 
        {
            // With no name, data/ is the only source; an empty or missing data/ returns the blank
            // fileName that was passed in.
            String dataFolder = cmptDir(nrid) + "data/";
            File dataFolderFile = new File(AppB.appRoot+ dataFolder);
            if (dataFolderFile.exists()) 
            {
                File[] list = dataFolderFile.listFiles();
                for (File f : list) 
                {
                    String name= FileU.splitBaseName(f.getName(), null);
                    
                    // 去除后台多余文件,如.svn
                    if (!name.contains(".svn")) 
                        return name;
                }
            }
        }
        
        return fileName;
    }
    
    /**
    * 查询内容的改变列表
    * @param nrid 要查询变动的节点id
    * @param sqsj 指定时间，格式 yyyy-MM-dd HH:mm:ss
    * @return 每项含newValue和oldValue
    */    
   public static List<Map<String, Object>> rdChgList(String nrid, String sqsj) 
   {
       // An id without "T-" anywhere in it gets the prefix, e.g. "42" becomes "T-42"; the result
       // must name a loadable design.
       if(!nrid.contains("T-"))
           nrid= "T-"+ nrid;
       
       // Each entry maps newValue and oldValue either to an NrPo whose mswj holds the child's
       // cmsId or to an empty string, so "" marks the missing side of an addition or deletion.
       List<Map<String,Object>> NrChangeList= new ArrayList<>();
       
       try
       {       
           // Every child design is loaded in turn. An exception anywhere stops the scan and is
           // logged, and the entries gathered so far are returned.
           CmsRunB cms= rdCmsParmById(nrid);
           List<Map<String,Object>> children= (List<Map<String,Object>>)cms.privateDataMap.get("children");
           for(Map<String,Object> child: children)
           {
               HashMap<String,Object> cmsBdMap= new HashMap<> ();
               CmsRunB c= rdCmsParmById(String.valueOf(child.get("ID")));
                //存在改变的内容
               if(child.containsKey("change"))
               {
                   // The change field is a JSON string holding a list of records with sqsj, lbm
                   // and lcztm keys.
                   List<Map<String, String>> changelist= new Gson().fromJson(
                       (String)child.get("change"), 
                       new TypeToken<List<Map<String, String>>>(){}.getType());
                   boolean sfczbd= false;
                   // A record at exactly sqsj with lbm 55, 1 or 51 marks the child as changed at
                   // that moment, and such a child adds no entry at all. When sqsj is null no
                   // record can equal it, so this loop never sets the flag.
                   for(Map<String, String> chgMap: changelist)
                   {
                       String bdsj= chgMap.get("sqsj");
                       if(bdsj.equals(sqsj))
                       {
                           int lbm= Integer.parseInt(chgMap.get("lbm"));
                           if(lbm== 55 || lbm== 1)
                           {
                               sfczbd= true;// 记录指定时间是否有改变
                               break;
                           }
                           else if(lbm== 51)
                           {
                               sfczbd= true;// 记录指定时间是否有新增
                               break;
                           }
                       }
                   }
                   
                    //指定时间没有改变
                    if(!sfczbd)
                    {
                        boolean sfczcsqbd= false;
                        int list_i= 0;
                        // With a time given, records are scanned in list order until the first one
                        // later than sqsj; each record at or before it sets the flag, and list_i
                        // ends one past the last of them. E.g. records at 10:00, 11:00 and 12:00
                        // with sqsj 11:30 stop at list_i 2, so the 11:00 record is used below.
                        if(sqsj != null)
                        {
                            // 找到指定时间之前（含）的最后一次改变
                            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
                            Date cxdate= sdf.parse(sqsj);
                            for(list_i= 0; list_i< changelist.size(); list_i++)
                            {
                                String date= changelist.get(list_i).get("sqsj");
                                Date childdate= sdf.parse(date);
                                if(cxdate.before(childdate))
                                    break;
                                sfczcsqbd= true;
                            }
                        } //sqsj != null
                        else
                        {
                            // 删除的子内容
                            int jlztm= Integer.parseInt(String.valueOf(child.get("jlztm")));
                            // Without a time, only soft-deleted children (jlztm 25) produce
                            // entries here.
                            if(jlztm == 25)
                            {
                                NrPo nr= new NrPo();
                                nr.setMswj(c.cmsId);
                                nr.setMc(c.desc);
                                nr.setNrjslbm(c.ttype);
                                
                                if(child.containsKey("ynrid"))
                                {
                                    SsLog.print(child.get("ynrid").toString());
                                    
                                    // A child with ynrid looks for an earlier entry whose newValue
                                    // has mswj equal to ynrid and turns it, in place, into one
                                    // pair with this child as oldValue; if none matches, nothing
                                    // is added.
                                    int change_i;
                                    // 查询是否之前已经有 新增的贴变了
                                    for(change_i= 0; change_i< NrChangeList.size(); change_i++)
                                    {
                                        if(!NrChangeList.get(change_i).get("newValue").equals(""))
                                        {
                                            NrPo nr1= (NrPo)NrChangeList.get(change_i).get("newValue"); 
                                            if(nr1.getMswj().equals(child.get("ynrid").toString()))
                                                break;
                                        }
                                    } // for(change_i= 0; change_i< NrChangeList.size(); change_i++)
                                
                                    if(change_i!= NrChangeList.size())
                                    {
                                        // 有贴变，覆盖
                                        cmsBdMap.put("newValue", NrChangeList.get(change_i).get("newValue"));
                                        cmsBdMap.put("oldValue", nr);
                                        NrChangeList.set(change_i, cmsBdMap);
                                    }
                                } 
                                else
                                {
                                    // 新增删除贴变
                                    cmsBdMap.put("newValue", "");
                                    // Without ynrid the deletion is recorded on its own.
                                    cmsBdMap.put("oldValue", nr);
                                    NrChangeList.add(cmsBdMap);
                                } // (child.containsKey("ynrid"))
                            }// 删除(jlztm == 25)
                        } // sqsj == null

                        //按指定时间前最后一次改变记录贴变
                        if(sfczcsqbd)
                        {
                            // list_i - 1 is at least 0 here, because sfczcsqbd is set only after
                            // one record passed the time check.
                            int lbm= Integer.parseInt(changelist.get(list_i- 1).get("lbm"));
                            int lcztm= Integer.parseInt(changelist.get(list_i- 1).get("lcztm"));
                            // lbm 1 with lcztm 1 is recorded as an addition and lbm 51 with lcztm
                            // 1 as a deletion; any other pair adds nothing.
                            if(lbm== 1 && lcztm== 1)
                            {
                                NrPo nr= new NrPo();
                                nr.setMswj(c.cmsId);
                                nr.setMc(c.desc);
                                nr.setNrjslbm(c.ttype);
                                if(child.containsKey("ynrid"))
                                {
                                    SsLog.print(child.get("ynrid").toString());
                                    
                                    // Mirrors the deletion pairing: an earlier entry whose
                                    // oldValue mswj equals ynrid gets this child as newValue and
                                    // keeps its list position; without a match nothing is added.
                                    int change_i;
                                    // 查询是否之前已经有 删除的贴变了
                                    for(change_i= 0; change_i< NrChangeList.size(); change_i++)
                                    {
                                        if(!NrChangeList.get(change_i).get("oldValue").equals(""))
                                        {
                                            NrPo nr1= (NrPo)NrChangeList.get(change_i).get("oldValue");
                                            if(nr1.getMswj().equals(child.get("ynrid").toString()))
                                                break;
                                        }
                                    } // for(change_i= 0; change_i< NrChangeList.size(); change_i++)
                                    
                                    if(change_i!= NrChangeList.size())
                                    {
                                        // 有贴变，替换
                                        cmsBdMap.put("newValue", nr);
                                        cmsBdMap.put("oldValue", NrChangeList.get(change_i).get("oldValue"));
                                        NrChangeList.set(change_i, cmsBdMap);
                                    }
                                } 
                                else 
                                {
                                    //新增贴变
                                    cmsBdMap.put("newValue", nr);
                                    cmsBdMap.put("oldValue", ""); 
                                    NrChangeList.add(cmsBdMap);
                                }
                            }  // if(lbm== 1 && lcztm== 1)
                            else if(lbm== 51 && lcztm== 1)
                            {   
                                NrPo nr= new NrPo();
                                nr.setMswj(c.cmsId);
                                nr.setMc(c.desc);
                                nr.setNrjslbm(c.ttype);

                                //新增删除贴变
                                cmsBdMap.put("newValue", "");
                                cmsBdMap.put("oldValue", nr);
                                NrChangeList.add(cmsBdMap);
                            }
                        } // if(sfczcsqbd)
                    } //if(!sfczbd)
               } // if(child.containsKey("change"))
               else 
               {
                   // Children without change records are judged by jlztm alone: 1 is an addition,
                   // 25 a deletion, and any other value is ignored. rdCmsParmById has already made
                   // jlztm an Integer, so parseInt never sees "1.0".
                   int jlztm= Integer.parseInt( String.valueOf(child.get("jlztm")) );
                   if(jlztm == 1)
                   {
                       //全新Cc
                       NrPo nr= new NrPo();
                       nr.setMswj(c.cmsId);
                       nr.setMc(c.desc);
                       nr.setNrjslbm(c.ttype);
                       if(child.containsKey("ynrid"))
                       {
                           SsLog.print(child.get("ynrid").toString());
                           
                           // Same pairing as above: a matching earlier deletion, found by ynrid,
                           // becomes a replacement at its index.
                           int change_i;
                           // 查询是否之前已经有 删除的贴变了
                           for(change_i= 0; change_i< NrChangeList.size(); change_i++)
                           {
                                if(!NrChangeList.get(change_i).get("oldValue").equals(""))
                                {
                                    NrPo nr1= (NrPo)NrChangeList.get(change_i).get("oldValue");
                                    if(nr1.getMswj().equals(child.get("ynrid").toString()))
                                        break;
                                }
                           } // for(change_i= 0; change_i< NrChangeList.size(); change_i++)

                           if(change_i!= NrChangeList.size())
                           {
                               //有贴变，替换
                               cmsBdMap.put("newValue", nr);
                               cmsBdMap.put("oldValue", NrChangeList.get(change_i).get("oldValue"));
                               NrChangeList.set(change_i, cmsBdMap);
                           }
                       } else {
                           // 新增贴变
                           cmsBdMap.put("newValue", nr);
                           cmsBdMap.put("oldValue", "");
                           NrChangeList.add(cmsBdMap);
                       }
                   }  //if(jlztm == 1)
                   else if(jlztm == 25)
                   {
                       NrPo nr= new NrPo();
                       nr.setMswj(c.cmsId);
                       nr.setMc(c.desc);
                       nr.setNrjslbm(c.ttype);
                            
                       // 新增删除贴变
                       cmsBdMap.put("newValue", "");
                       cmsBdMap.put("oldValue", nr);
                       NrChangeList.add(cmsBdMap);
                   } // else if(jlztm == 25)
               } // if(!child.containsKey("change"))
           }//for(Map<String, Object> child: children)
       }  //try
       catch(Exception e)
       {
           log4j.error("CmsU.rdChgList() 异常", e);
       }
           
       return NrChangeList;
   }

     /**   
      * 根据id从本地设计文件读取cms内容
      * 
      * @param id
      * @return 解析children失败时为null
      * @throws Exception 
      */
    public static CmsRunB rdCmsParmById(String id)  
        throws Exception
    {
        CmsRunB cms= new CmsRunB();
        // These defaults are overwritten once the design is read. An exception while reading the
        // design propagates; only a failure while parsing the children returns null.
        initPrivateData(cms);
         
        JsonObject obj= rdDgnFile(id);
        cms.cmsId= obj.get("ID").getAsString();
        
        // 没有userID时默认为"T"
        cms.userId= obj.has("userID")? obj.get("userID").getAsString(): "T";

        cms.desc = obj.get("name").getAsString();
        cms.type = obj.get("nrlbm").getAsInt();
        cms.ttype = obj.get("nrjslbm").getAsInt();

        JsonObject data = obj.get("privateData").getAsJsonObject();
        SsLog.print("ID:T-"+ id+ ";"+ data);
        // privateData must hold a numeric sequence, which is copied as an int before the children
        // are parsed.
        cms.privateDataMap.put("sequence", data.get("sequence").getAsInt());
        try
        {
            SsLog.print( data.get("children").getAsJsonArray().toString() );
            
            // Gson maps each child object to a Map with numbers as Double, so jlztm 25 arrives as
            // 25.0.
            List<Map<String, Object>> arry= new Gson().fromJson(
            data.get("children"),
            new TypeToken<List<Map<String, Object>>>(){}.getType() );

            //Gson把数字解析为Double，这里把jlztm还原为整数
            for (Map<String, Object> arr : arry)
            {
                if (arr.containsKey("jlztm")) 
                {
                    // Removing ".0" from the text turns "25.0" into "25" for parseInt; other
                    // numeric fields stay Double.
                    int ztm = Integer.parseInt(String.valueOf(arr.get("jlztm")).replace(".0", ""));
                    arr.put("jlztm", ztm);
                }
            }

            // Only ID, userID, name, nrlbm, nrjslbm, sequence and children come from the design;
            // other CmsRunB fields keep the values of a new instance.
            cms.privateDataMap.put("children", arry);
            SsLog.print(new Gson().toJson(cms.privateDataMap));
        } 
        catch (Exception e) 
        {
            log4j.error("CmsU.rdCmsParmById( 异常", e);
            return null;
        }
             
        return cms; 
    }

    /**   
     * 得到所有的子id
     * 
     * @param id 当前内容
     * @return 子id列表
     * @throws IOException 
     */
    public static List<String> rdChildId(String id) 
        throws IOException
    {
        List<String> result= new ArrayList<>();
        JsonObject obj = rdDgnFile(id);

        // 检查privateData属性及其中的children属性
        if (obj.has("privateData")) {
            JsonObject privateData = obj.get("privateData").getAsJsonObject();
            if (privateData != null && privateData.has("children")) {
                JsonArray children = privateData.get("children").getAsJsonArray();
                if (children != null) {
                    // 遍历children数组中的每个元素
                    for (int i = 0; i < children.size(); i++) {
                        // IDs are collected in array order; children without an ID are skipped,
                        // and a design without privateData or children gives an empty list.
                        JsonObject item = children.get(i).getAsJsonObject();
                        // 检查每个元素是否有"ID"属性
                        if (item.has("ID")) {
                            String value = item.get("ID").getAsString();
                            result.add(value);
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    /**   
     * 从设计文件取得ttype值
     * 
     * @param id
     * @return
     * @throws Exception  
     *   
     */
    public static Integer rdTtypeById(String id)
        throws Exception
    { 
        JsonObject obj = rdDgnFile(id);
        // The design must hold a numeric nrjslbm.
        return obj.get("nrjslbm").getAsInt();
    }
    
    /**   
     * 判断内容是否为纯文本
     *   只有nrjslbm为680的内容才可能为true；
     *   子内容中有680类型时为false；内容为空或为纯文本时为true
     */
    public static boolean isTxtonly(Long nrid,Db gdba) 
        throws Exception
    {
        if(nrid == null)
        {
            throw new Exception("无法识别的内容");
        }
        // The type comes from the NR row for nrid, while the content comes from the T- prefixed
        // item folder.
        SqlCmd cmd= new SqlCmd("select NRJSLBM from NR where NRID=:nrid");
        cmd.wrLongParm("nrid",nrid);
        gdba.doSelByC(cmd);
        
        if(gdba.rowNum== 1)
        {
            Integer nrjslbm= gdba.rdIntCol("nrjslbm");
            SsLog.print("nrjslbm:"+ nrjslbm);
            // Only type 680 is examined; a missing row and any other type both fall through to the
            // log below and return false.
            if(nrjslbm.intValue()== 680)
            {
                String html= null;
                try
                {
                    // The page is data/<name>, with the name chosen by rdFileName; if that path is
                    // not a regular file, html stays null.
                    String nrPath= AppB.appRoot+ cmptDir("T-"+ nrid)+ "data/"+ rdFileName("T-"+ nrid);
                    if(new File(nrPath).isFile())
                    {
                        html= FileU.rdStr(nrPath);
                        SsLog.print(html);
                    }
                    
                    //判断子节点是否有html
                    List<String> childIdList= rdChildId("T-"+ nrid);
                    // Child types are checked before the page itself, so an item with a 680 child
                    // gives false even when its own page is blank.
                    for(String cnrid: childIdList)
                    {
                        Integer cnrjslbm= CmsU.rdTtypeById(cnrid);
                        if(cnrjslbm.intValue()== 680)
                        {
                            SsLog.print("子内容:"+ cnrid+ ",nrjslbm:"+cnrjslbm);
                            return false;
                        }
                    }
                }
                catch(Exception e)
                {
                    log4j.error("CmsU.isTxtonly() 异常", e);
                    // Any failure while reading the page or the children counts as plain text.
                    return true;
                }
            
                if(StringUtils.isBlank(html))
                {
                    SsLog.print("空内容:"+ nrid);
                    return true;
                }
                
                // A non-blank page is judged by StrWeb.isTxtonly.
                if(StrWeb.isTxtonly(html))
                {
                    SsLog.print("纯文本:"+ nrid);
                    return true;
                }
                
                return false;
            }
        }
        
        SsLog.log("XXXXXXXX 内容不存在："+ nrid);
        return false;
    }
    
    private static boolean isInsideDir(String dir, String name)
    {
        // Both paths are normalized: "a.pdf" stays inside, "../design" or an absolute name
        // resolves outside, and "" or "." resolves to the folder itself; all cases but the first
        // are rejected.
        Path base= Paths.get(dir).toAbsolutePath().normalize();
        Path target= base.resolve(name).normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    private static void initPrivateData(CmsRunB cms) 
    {
        // Replaces the whole map, so any children already on cms are dropped; sequence 0 and an
        // empty children list give the shape wrDgnFileByC writes and rdCmsParmById reads.
        cms.privateDataMap = new HashMap<>();
        cms.privateDataMap.put("sequence", 0);
        cms.privateDataMap.put("children", new ArrayList<Map<String, Object>>());
    }

    /**   
     * 把TIFF的每一页分割为单独的图片文件：
     *   imgType为".jpg"时按JPEG编码，为".png"时按BMP编码，文件名为页号_uuid（按名排序即页序）
     *      
     * @param tifpath
     * @param savepath
     * @param imgType
     */
    public static void splitTiff(String tifpath, String savepath, String imgType) 
    {
        // Open a tiff file source
        try(FileSeekableStream seekStream= new FileSeekableStream(tifpath))
        {
            TIFFDecodeParam decodeParam= null;
            TIFFEncodeParam encodeParam= new TIFFEncodeParam();
            JPEGEncodeParam paramJpg= new JPEGEncodeParam();
            BMPEncodeParam paramBmp= new BMPEncodeParam();
            // The TIFF is decoded from the seekable stream, which stays open until every page is
            // handled.
            ImageDecoder dec= ImageCodec.createImageDecoder("tiff",
                    seekStream, decodeParam);
            int count= dec.getNumPages();

            encodeParam.setCompression(4);
            encodeParam.setLittleEndian(false);

            for(int i= 0; i< count; i++)
            {
                // Get the ith image as a RenderedImage source
                RenderedImage page= dec.decodeAsRenderedImage(i);

                ByteArrayOutputStream imgByteOutput= new ByteArrayOutputStream();
                // The four-digit page prefix keeps name order equal to page order up to 10000
                // pages, e.g. page 3 becomes 0003_<uuid>.jpg; the uuid keeps repeated splits into
                // the same folder from overwriting each other.
                File outfile= new File(savepath, String.format("%04d_", i) + StrUuid.makeUuid() + imgType);

                // Only ".jpg" and ".png" produce files; any other imgType leaves every page
                // unwritten.
                if (".jpg".equals(imgType)) 
                {
                    SsLog.print("Saving " + outfile.getCanonicalPath());
                    ParameterBlock pb= new ParameterBlock();
                    pb.addSource(page);
                    pb.add(imgByteOutput);
                    pb.add("JPEG");
                    pb.add(paramJpg);
                    RenderedOp r= JAI.create("encode", pb);
                    r.dispose();
                    FileUtils.writeByteArrayToFile(outfile, imgByteOutput.toByteArray());
                    SsLog.print(outfile.getCanonicalPath());
                } 
                else if (".png".equals(imgType)) 
                {
                    // This branch writes BMP-encoded bytes under the .png name.
                    ParameterBlock pb = new ParameterBlock();
                    pb.addSource(page);
                    pb.add(imgByteOutput);
                    pb.add("BMP");
                    pb.add(paramBmp);
                    RenderedOp r = JAI.create("encode", pb);
                    r.dispose();
                    FileUtils.writeByteArrayToFile(outfile, imgByteOutput.toByteArray());
                    SsLog.print(outfile.getCanonicalPath());
                }
            }
        } 
        catch (Exception e) 
        {
            // Errors are logged, not thrown, so pages written before a failure remain and the
            // caller gets no signal.
            log4j.error("CmsU.splitTiff( 异常", e);
        }
    }   
}
