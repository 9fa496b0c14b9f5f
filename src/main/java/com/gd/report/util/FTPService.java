/*
 * Runs one synchronisation pass against the FTP server described by FtpConfig: upload first, then
 * download. For each upload pair, every plain local file whose name is not already a plain file in
 * the remote directory is uploaded and then deleted locally. For each download pair, every remote
 * plain file is fetched into the local directory, and an existing local copy is first moved into a
 * `backup` subfolder with a date suffix. Any exception after login ends the whole pass and is
 * logged, and the connection is closed in the finally block.
 */
package com.gd.report.util;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.log4j.Logger;

public class FTPService {
    
    /**
     * Constructing FtpConfig loads its settings, so the `up` and `down` pairs iterated below come
     * from this field.
     */
    FtpConfig config = new FtpConfig();
    static Logger logger = Logger.getLogger(FTPService.class);

    public static void main(String[] args) { 
        FTPService fs = new FTPService();
        fs.synFiles();
    }
    
    
    /**
     * 没有实现比较稳健的算法，通信出错的时候，程序会停止
     */
    public void synFiles() {
        logger.debug("开始上传文件");
        // Login must come first because every later config call uses the client it creates; it
        // sits outside the try, so a connect or login failure propagates to the caller instead of
        // being logged below.
        config.ftpLogin();
        try {
            
            Set<String[]> s = config.up;
            //开始上传文件
            for(String[] strs : s) {
                File localDir = new File(strs[0]);
                //local file stands for local files name
                File[] fs = localDir.listFiles();
                // File.listFiles returns null when the path does not exist or is not a directory,
                // so such a pair is skipped.
                if(fs == null) {
                    logger.warn("the locale dir  isn't exist! nothing to upload!! ");
                    continue;
                }
                // This working-directory change also fixes where getRemoteFiles() lists and where
                // upLoad(path) stores, since both use ".". No reset to "/" precedes it, so a
                // relative remote path resolves from wherever the previous pair left the
                // directory.
                config.changeWorkDir(strs[1]);
                
                FTPFile[] rfs = config.getRemoteFiles();
                boolean reduplicate = false;
                for(File _f : fs) {
                    //上传文件不存在于远程文件夹
                    if(_f.isDirectory())    //过滤文件夹
                    {logger.debug("略过文件夹:" + _f.getName());continue;} 
                    // A match requires the same name and a non-directory remote entry; a remote
                    // folder with the same name does not block the upload.
                    for( FTPFile rf : rfs) {
                        if(rf.getName().equals(_f.getName()) && !rf.isDirectory()) {
                            logger.debug("there the same file at the server!");
                            reduplicate = true;
                            break;
                        }//if 
                        if(reduplicate) reduplicate = false;
                        
                    }//for
                    if(!reduplicate) {
                        config.upLoad(_f.getAbsolutePath());
                        // The local file is deleted only after upLoad returns; a failed upload
                        // throws to the catch below, leaving the file in place and ending the
                        // pass.
                        if(_f.delete())
                            logger.debug("删除文件：" + _f.getAbsolutePath() + "  成功 ");
                        else logger.debug("删除文件：" + _f.getAbsolutePath() + "  失败");
                    }
                    
                }//for
                
            }   
            
            //开始下载文件
            logger.debug("开始下载文件");
            s = config.down;
            for(String[] strs : s) {
                // Resetting to root makes strs[1] resolve from "/", and getRemoteFiles then
                // changes into it, so downFile can fetch each file by its bare name.
                config.changeWorkDir("/");
                FTPFile[] ffs = config.getRemoteFiles(strs[1]); 
                for(FTPFile ff : ffs) {
                    //跳过文件夹
                    if(ff.isDirectory()){logger.debug("略过文件夹:" + ff.getName());continue;}
                    File file = new File((strs[0] + "/" + ff.getName()));
                    logger.debug("开始下载文件： " + file.getAbsoluteFile());
                    //对文件进行备份
                    if(file.exists()) {
                        logger.debug("文件存在："+ file.getName());
                        // The suffix uses the default-locale date format, so backups of the same
                        // file taken on the same day get the same name, for example `report.xls`
                        // becoming `<local>/backup/report.xls_<today>`.
                        String _s = DateFormat.getDateInstance().format(new Date());
                        moveFile(file.getAbsolutePath(), strs[0] + "/backup/"+ff.getName()+"_"+_s );
                    }
                    config.downFile(ff.getName(), strs[0]); 
                }
                
            }
            
            
        }
        catch (Exception e) {
            logger.warn(e);
        }
        finally {
            config.disconnect();
        }
    }
    
    
    
    private static boolean moveFile( String oldPath , String newPath){
        // The backup directory chain is created first because renameTo does not create missing
        // parents; the caller ignores the returned boolean.
        new File(newPath).getParentFile().mkdirs();
        return new File(oldPath).renameTo(new File(newPath));
        
    }
    
}
