/*
 * Holds the settings of one FTP server, read from /conf/ftpConf.xml through ReloadableConfig, and
 * wraps the single FTPClient that FTPService drives. loadConf reads the credentials, the host and
 * the locale/remote attribute pairs of each `down` and `upload` element. ftpLogin must run before
 * the directory, listing and transfer methods, because they all use the client it creates, and a
 * changed working directory carries over between those calls. Each operation checks the server's
 * last reply code and turns a non-positive reply or an IOException into MagicException; testFtp
 * stands apart and uses its own client.
 */
package com.gd.report.util;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ReloadableConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 单个服务器的ftp信息
 */
class FtpConfig extends ReloadableConfig {

    //以下是单个ftp服务器的信息
    public String userName;
    public String password;
    public String url;
    public int port = 21;
    /**
     * Null until ftpLogin runs, and replaced with a fresh client on each login.
     */
    private FTPClient fc;
    //上传文件集合，第一个下标是存放本地目录，第二个下标是上传到远程的目录。 
    public Set<String[]> up = new HashSet<String[]>();
    
    //下载文件集合，第一个下标是本地下载目录，第二个下标是远程下载目录。
    public Set<String[]> down = new HashSet<String[]> ();
    
    Logger logger = Logger.getLogger(FtpConfig.class);

    public FtpConfig() {
        // Loading at construction is what lets FTPService read `up` and `down` right after
        // creating this object.
        loadIfNeeded();
    }
    
    @Override
    public File getConfigFile() {
        return MagicFactory.getDeployFile("/conf/ftpConf.xml");
        
    }

    @Override
    public void loadConf() {
        File f = getConfigFile();
        // Without a config file the method returns early, leaving the credentials null and both
        // sets empty.
        if(f == null)
            return;
        Document document = null;
        SAXReader saxReader = new SAXReader();
        try {
            document = saxReader.read(f);
        }
        catch (DocumentException e1) {
            // A parse error is rethrown as the unchecked MagicException, so the constructor can
            // fail with it.
            throw new MagicException("/conf/ftpConf.xml 解析出错", e1);
        }
        logger.debug("/conf/ftpConf.xml reloaded");
        Element e = document.getRootElement();
        //以下开始读取ftp信息
        Node n = e.selectSingleNode("./username");
        this.userName = n.getText();
        n = e.selectSingleNode("./passwd");
        this.password = n.getText();
        n = e.selectSingleNode("./url");
        this.url = n.getText();
        
        // Each `down` element yields one [locale, remote] pair; dom4j's attributeValue gives null
        // for a missing attribute, which is stored as is.
        List<Element> list = e.selectNodes("./down");
        for(Element _e : list) {
            String[] ts = new String[2];
            ts[0] = _e.attributeValue("locale");//第一个下标是本地下载目录
            ts[1] = _e.attributeValue("remote");//第二个下标是远程下载目录
            
            down.add(ts);
        }
        list = e.selectNodes("./upload");
        
        for(Element _e : list) {
            String[] ts = new String[2];
            //本地路径
            ts[0] = _e.attributeValue("locale");
            //远程路径
            ts[1] = _e.attributeValue("remote");
            
            up.add(ts);
        }
    }
    
    public FTPFile[] getRemoteFiles() {
        // "." changes to the current directory, so this lists wherever the last changeWorkDir left
        // the client.
        return getRemoteFiles(".");
    }
    
    public void getRemoteParentDir() {
        boolean b = false;
        try {
            // Both a false return and an IOException end up as MagicException, so callers only
            // ever see success or an exception.
            b = this.fc.changeToParentDirectory();
            if(!b) {
                throw new MagicException("change to  paraent dir error!");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new MagicException("change to  paraent dir error!", e);
            
        }
    }
    
    /**
     * 获取远程文件列表
     * 相对与工程根路径
     * @param dir
     * @return
     */
    public  FTPFile[] getRemoteFiles(String dir) {
        try {
            // The directory change outlasts this call, and FTPService's downFile relies on that to
            // fetch files by bare name.
            changeWorkDir(dir);
            FTPFile[] ffs = fc.listFiles();
            if(!FTPReply.isPositiveCompletion(fc.getReplyCode()))
                
                throw new MagicException("查看文件列表错误" + fc.getReplyCode());
              return ffs;
        } catch(IOException e){
            throw new MagicException(this.url + "通信失败", e);
        }
    }
    
    /**
     * connect is given only the host, so commons-net uses the default FTP port. On a failed
     * connect or login the client is disconnected before throwing, so this returns true or throws
     * and never returns false.
     */
    public  boolean ftpLogin() {
        fc = new FTPClient();
        try {
            fc.connect(url);
            int reply = fc.getReplyCode();
            if(!FTPReply.isPositiveCompletion(reply)) {
                fc.disconnect();
                throw new MagicException("连接" + url + "失败，错误代码" + fc.getReplyCode());
            }
            // login's boolean result is not read; the reply code alone decides success.
            fc.login(userName, password);
            reply = fc.getReplyCode();
             if(!FTPReply.isPositiveCompletion(reply)){
                 fc.disconnect();
                 throw new MagicException("登陆失败,用户名/密码错误，错误代码" + fc.getReplyCode());
              }
             // Binary mode keeps report files byte for byte; the ASCII default could alter line
             // endings.
             fc.setFileType(FTP.BINARY_FILE_TYPE);     //报表文件按二进制传输
             return true;
        } catch(IOException e){
            throw new MagicException(this.url + "通信失败", e);
        }   
    }
    

    /**
     * 切换工作目录
     * @param dir
     */
    public void changeWorkDir(String dir) {
        try {
            logger.debug("change to dir: " + dir);
            fc.changeWorkingDirectory(dir);
            int reply = fc.getReplyCode();
            if(!FTPReply.isPositiveCompletion(reply)){
                // Disconnecting here means later calls on fc fail until ftpLogin runs again.
                fc.disconnect();
                throw new MagicException("未发现路径" + dir + "，错误代码" + fc.getReplyCode());
              }
        } catch(IOException e){
            throw new MagicException(this.url + "通信失败", e);
        } 
    }
    
    /*
     * 下载文件
     * @param fileName
     * @param localPath
     */
    public  void downFile(String fileName, String localPath) {
        BufferedOutputStream bos = null;
        try {

            logger.debug("downing file " + fileName + " to " + localPath) ;
            // The target is localPath + '/' + fileName; a missing local directory raises
            // FileNotFoundException, which becomes MagicException.
            bos = new BufferedOutputStream(new FileOutputStream(localPath + '/' + fileName));
            fc.retrieveFile(fileName, bos);     //开始下载
            // The reply is checked only after retrieveFile returns, so a rejected transfer can
            // leave a partly written local file behind.
            if(!FTPReply.isPositiveCompletion(fc.getReplyCode())) {
                throw new MagicException("从服务器下载文件" + fileName + "到" + localPath + "出错! 错误代号" + fc.getReplyCode());
            }
            logger.debug("down file " + fileName + " to " + localPath + " successful");
            bos.flush();
        }
        catch (FileNotFoundException e) {
            logger.debug("下载" + fileName + "到" + localPath + '/' + fileName + "出错");
            throw new MagicException("下载文件本地路径不存在", e);
        }
        catch (IOException e2) {
            throw new MagicException("从服务器下载东西出错！：" + this.url, e2);
        } 
        finally{
            // Close errors are swallowed so they cannot replace an exception already thrown from
            // the try block.
            if(bos != null) 
                try {
                    bos.close();
                }
                catch (IOException e) {
                }
        }
    }
    
    public  void upLoad(String filePath,String remotePath) {
        File f = new File(filePath);
        // The change of directory persists after the upload, and the file is stored under its bare
        // name; for example `/data/out/a.xls` is stored as `a.xls`.
        changeWorkDir(remotePath);             //切换工作目录 
        BufferedInputStream bis = null;
        logger.debug("上传文件：" + f.getAbsolutePath() + "到" + remotePath);
        try{
            bis = new BufferedInputStream(new FileInputStream(f));
            fc.storeFile(f.getName(), bis);
            bis.close();

            if(!FTPReply.isPositiveCompletion(fc.getReplyCode())) {
                throw new MagicException("上传文件"+filePath +"到" + url + "出错");
            }
            logger.debug("upload file " + f.getName() + " to " + remotePath + " successful");
        }
        catch (FileNotFoundException e1) {
            throw new MagicException("上传文件出错:本地路径不存在", e1);
        }
        catch (IOException e2) {
            throw new MagicException("向服务器上传东西出错！：" + this.url, e2);
        }
        finally{
            if(bis != null) {
                try {
                    bis.close();
                }
                catch (IOException e) {//do nothing
                }
            }
        }
    }
    
    public void upLoad(String filePath) {
        // "." keeps the current remote directory, so the caller must change directory first, as
        // FTPService does.
        upLoad(filePath, ".");
    }

    public  void disconnect() {
         try {
            // The null check covers disconnect being called before ftpLogin has created a client.
            if(fc != null) fc.disconnect();
        }
        catch (IOException e) {            //do nothing
        }
    }
    
    /**
    * 测试链接该ftp服务器
    * @param ftpUrl
    * @param remoteDir
    */
   public  String testFtp(String ftpUrl, String remoteDir, String userName, String password) {
       // Uses its own client and connects on FTP.DEFAULT_PORT; its parameters shadow the fields of
       // the same name, so the stored settings and fc are untouched. It returns an empty string on
       // success, and each failure throws. On IOException the socket is closed only if it is still
       // connected.
       FTPClient ftp = new FTPClient();
       try {
           ftp.connect(ftpUrl, FTP.DEFAULT_PORT);
           int reply = ftp.getReplyCode();
           if(!FTPReply.isPositiveCompletion(reply)) {
               ftp.disconnect();
               throw new MagicException("连接" + ftpUrl + "失败，错误代码" + ftp.getReplyCode());
           }
           ftp.login(userName, password);
           reply = ftp.getReplyCode();
           if(!FTPReply.isPositiveCompletion(reply)){
               ftp.disconnect();
               throw new MagicException("登陆失败,用户名/密码错误，错误代码" + ftp.getReplyCode());
           }
           ftp.changeWorkingDirectory(remoteDir);
           reply = ftp.getReplyCode();
           if(!FTPReply.isPositiveCompletion(reply)){
               ftp.disconnect();
               throw new MagicException("未发现路径" + remoteDir + "，错误代码" + ftp.getReplyCode());
            }
           ftp.logout();
           ftp.disconnect();
           return "";
       } catch(IOException e){
           //need close the socket
           if(ftp.isConnected()) {
               try {
                   ftp.disconnect();
               }
               catch (IOException e2) {
                }
           }
           throw new MagicException(ftpUrl + "通信失败", e);
       }   
   }
    

}
