/*
 * Queues log payloads for one named cut-and-roll directory and reads stored data back from it. The
 * constructor creates the directory through CRFileSystem, so UELogHelper.ctx must already hold a
 * context. JSON saves pass through the shared UELogHelper.ctx filters and a size check, are turned
 * into bytes and may be encrypted. The data or stream then goes onto the CRDataManager queue.
 * Setters store per-directory settings through CRDBManager, while read, getStream and clear go
 * straight to CRFileSystem for the same dirName.
 */
package com.evsafen.sdk.cutandroll;

import com.evsafen.sdk.encryption.EncryptionHelper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.WmonitorUtils;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class CRHelper {
    private static final String TAG = CRHelper.class.getName();
    /**
     * 1024 * 1023 = 1,047,552; the check compares this with the JSON string's character count, not
     * its encoded byte count.
     */
    public static final long MAX_UELOG_SIZE = 1024 * 1023;

    enum UpperLimitThrowType{
        THROW_NEW,
        THROW_OLD
    }

    public interface OnCheckHasSendListener{
        void onHasSendFile(String pathName);
    }
    static final int DEFAULT_SIZE = 10;
    private String dirName;
    public enum CRType{
        STRIP,
        SIZE
    }
    CRHelper(String dirName){
        this.dirName = dirName;
        CRFileSystem.createFileSystem(UELogHelper.ctx.context).createCRDir(dirName);
    }

    public void setOnSaveListener(OnCheckHasSendListener listener){
        CRDataManager.createDataManager().addCheckHasSendListeners(listener);
    }

    public void saveForce(){
        CRDataManager.createDataManager().addForceBeanToList(dirName);
    }

    public void save(JSONObject object){
        // any filter that accepts the object drops it
        for (UELogHelper.UELogFilter filter : UELogHelper.ctx.filters) {
            if (filter.filter(object)) {
                return;
            }
        }


        String uelog = object.toString();
        // An oversized log is not stored at all: only a warning with its first 200 characters is
        // sent. substring(0, 200) cannot fail here, because the length is at least 1,047,552.
        if (uelog.length() >= MAX_UELOG_SIZE) {
            String message = "\u5355\u6761log\u5927\u4e8e1MB,\u622a\u53d6\u524d200\u5b57\u7b26: " + uelog.substring(0, 200);
            WmonitorUtils.warning("UELog", "uelog_logsize_exceed1M", message);
            return;
        }
        // getBytes() uses the platform default charset.
        save(uelog.getBytes());
    }
    public void save(InputStream is){
        CRDataManager.createDataManager().addDataBeanToList(dirName, is);
    }

    /**
     * allowEncryption() is false in this class, so data is queued unchanged unless a subclass
     * overrides it. When it is on, the bytes are decoded to a String, encrypted, and the Base64
     * text's bytes are queued.
     */
    public void save(byte[] data){
        byte[] result = data;
        if(allowEncryption()){
            result = EncryptionHelper.getInstance(UELogHelper.ctx.context).encrypt(new String(result)).getBytes();
        }
        CRDataManager.createDataManager().addDataBeanToList(dirName, result);
    }

    protected boolean allowEncryption(){
      return false;
    }

    public void setCrType(CRType type){
        CRDBManager.createDBManager().setDirType(dirName, type);
    }

    public void setThrowType(UpperLimitThrowType type){

    }

    public void setDirSize(int fileSize){
        CRDBManager.createDBManager().setDirFileSize(dirName, fileSize);
    }

    public void setDirLimit(long strip){
        CRDBManager.createDBManager().setDirLimit(dirName, strip);
    }
    public Map<Integer, byte[]> read(){
        return read(1);
    }

    /**
     * True when CRDBManager lists at least one sendable file for this directory.
     */
    public boolean hasCanSendFile(){
        return CRDBManager.createDBManager().getDirCanSendFiles(dirName).length != 0;
    }

    public Map<Integer, byte[]> read(int size){
        return CRFileSystem.createFileSystem(UELogHelper.ctx.context).readCanSend(dirName, size);
    }

    public InputStream getStream(){
        return CRFileSystem.createFileSystem(UELogHelper.ctx.context).readToStream(dirName);
    }

    public void clear(int idx){
        CRFileSystem.createFileSystem(UELogHelper.ctx.context).clear(dirName, idx);
    }

}
