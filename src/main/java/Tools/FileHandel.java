/*
 * Reads, writes, copies and lists files on local storage, and keeps a per-name record of generated
 * file paths in the "SETTING_Infos" shared preferences. The two createFile methods return a
 * success flag, and only the String-content one stores a failure message in ErrorString. The two
 * readers return an empty array or empty string instead of throwing. CheckFileName and
 * DeleteCheckFile use the stored Context, so they need an instance built with the Context
 * constructor. The listing methods work on a directory's direct children and match names by
 * substring.
 */
package Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class FileHandel {
	/**
	 * Status text, set to a success message by both constructors. Only createFile(String, String)
	 * overwrites it, with the exception message, and nothing resets it after a failure.
	 */
	public String ErrorString;
	Context context;
	
	public FileHandel(){
		ErrorString = "结果正常";
	}
	
	public FileHandel(Context inContext){
		ErrorString = "结果正常";
		this.context = inContext;
	}
	
	/**
	 * Writes bytes to FilePath exactly as given, and FileOutputStream truncates an existing file.
	 * Any exception gives false without touching ErrorString.
	 */
	public boolean createFile(byte[] fileByte,String FilePath){
		
		try{  
	        File disFile = new File(FilePath);  
	        try (OutputStream out = new FileOutputStream(disFile)) {
	            out.write(fileByte);  
	            out.flush();  
	        }
	        return true;
	    }catch(Exception e){  
	        return false;
	    }
	}
	
	
	/**
	 * Unlike the byte overload, FilePath here is relative to a fixed app data directory, and the
	 * content is trimmed and encoded with the platform default charset.
	 */
	public boolean createFile(String fileContent,String FilePath){ 
		
		try{  
	        File disFile = new File("/data/data/com.calriria.carmate/"+FilePath);
	        
	        if(disFile.exists()){
	        	disFile.delete();
	        }
	        
	        try (OutputStream out = new FileOutputStream(disFile)) {
	            out.write(fileContent.trim().getBytes());  
	            out.flush();  
	        }
	        return true;
	    }catch(Exception e){  
	    	ErrorString = e.getMessage();
	        return false;
	    }
	}
	
	/**
	 * A missing or unreadable file gives an empty array, not null.
	 */
	public byte[] getFile(String FilePath){
		
		Log.w("尝试打开文件",FilePath);
		File f = new File(FilePath);
		
		if(f.exists()){
			Log.w("调试",FilePath+"存在");
		}else{
			Log.w("调试",FilePath+"不存在");
			return new byte[0];
		}
		
        BufferedInputStream in = null;  
        try  
        {  
            in = new BufferedInputStream(new FileInputStream(FilePath));
        } catch (FileNotFoundException e) {
			Log.w("错误",e.getMessage());  

            e.printStackTrace();  
            return new byte[0];
        }  
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);  
        byte[] temp = new byte[1024];  
        int size = 0;  
        try {  
            while ((size = in.read(temp)) != -1) {  
                out.write(temp, 0, size);  
            }  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        try {  
            in.close();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        return out.toByteArray();  
  	}
	
	/**
	 * A missing or unreadable file gives "", so callers cannot tell it from an empty file.
	 */
	public String getFileContent(String FilePath){
		
        File disFile = new File(FilePath);
        
        if(!disFile.exists()){
        	return "";
        }
        
		
        BufferedInputStream in = null;  
        try  
        {  
            in = new BufferedInputStream(new FileInputStream(FilePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();  
            return "";
        }  
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);  
        byte[] temp = new byte[1024];  
        int size = 0;  
        try {  
            while ((size = in.read(temp)) != -1) {  
                out.write(temp, 0, size);  
            }  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        try {  
            in.close();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        byte[] content = out.toByteArray();        
        // Decodes with the platform default charset, matching how createFile(String, String)
        // encodes.
        return new String(content);  
  	}
	
	//检查文件名，没有就默认创建
	public String CheckFileName(String FileName){
		
		// The preference key is "CONFIG_" plus the name, so CheckFileName("a") and
		// DeleteCheckFile("a") both use the key "CONFIG_a".
		String Mark = "CONFIG_"+FileName;
		SharedPreferences settings = this.context.getSharedPreferences("SETTING_Infos", Context.MODE_PRIVATE);
		
		String ReturnString = "";
        String name = settings.getString(Mark,
                        "");
		
        // When no path is stored, a random UUID path ending in .plc is made and saved with commit,
        // which writes synchronously, so later calls return the same path. The file itself is not
        // created here.
        if(name.equals("")){
        	
        	UUID uuid = UUID.randomUUID();
        	ReturnString = "/data/data/com.calriria.carmate/"+uuid.toString()+".plc";
        	
        	settings.edit().putString(Mark, ReturnString).commit();
        }else{
        	ReturnString = name;
        }
		
		return ReturnString;
	}
	
	//删除配置中记录的文件，并移除记录
	public void DeleteCheckFile(String FileName){
		
		String Mark = "CONFIG_"+FileName;
		SharedPreferences settings = this.context.getSharedPreferences("SETTING_Infos", Context.MODE_PRIVATE);
        String name = settings.getString(Mark,
                        "");
		
        File disFile = new File(name);
        
        // The record is removed only when the file exists. If the file is already gone, the stored
        // path stays and CheckFileName keeps returning it.
        if(disFile.exists()){
        	disFile.delete();
        	settings.edit().remove(Mark).commit();
        }
	}
	
	/**
	 * Returns the directory's entries from listFiles and logs their count.
	 */
	public File[] GetFileList(String FilePath){
		File file=new File(FilePath);
		File[] ReturnFile=file.listFiles();
		Log.w("文件夹："+FilePath, String.valueOf(ReturnFile.length));
		return ReturnFile;
	}
	
	public ArrayList<String> GetFileArrayList(String FilePath){
		File[] ReturnFile = GetFileList(FilePath);
		ArrayList<String> ReturnArray =  new ArrayList<String>();
		Log.w("2","2");
		for(int i=0;i<ReturnFile.length;i++){
			Log.w("读取文件：", String.valueOf(i));
            	// Keeps any name containing ".plc" or ".pla" anywhere, not only as a suffix, and
            	// adds the full path, so files named by CheckFileName are included.
            	if(ReturnFile[i].getName().indexOf(".plc")>-1 || ReturnFile[i].getName().indexOf(".pla")>-1){
            		ReturnArray.add(ReturnFile[i].getPath());
            	}
                Log.w("读取文件名称：", ReturnFile[i].getPath());
		}
		return ReturnArray;
	}
	
	public int GetFileCount(String FilePath,String FileName){
		int ReturnInt=0;
		File[] ReturnFile = GetFileList(FilePath);
		for(int i=0;i<ReturnFile.length;i++){
            	// Counts entries whose name contains FileName as a substring; for example, "log"
            	// matches both "log.txt" and "oldlog".
            	if(ReturnFile[i].getName().indexOf(FileName)>-1){
            		ReturnInt++;
            	}
		}
		return ReturnInt;
	}
	
	public String GetFileBase64(String FileName){
		byte[] fileBytes = getFile(FileName);
		// Encodes with Base64.DEFAULT, which inserts line breaks into the output; a missing file
		// encodes the empty array returned by getFile.
		return android.util.Base64.encodeToString(fileBytes, 0, fileBytes.length, android.util.Base64.DEFAULT);
	}
	 /** 
     * 复制单个文件 
     * @param oldPath String 原文件路径 
     * @param newPath String 复制后路径 
     */ 
   public void copyFile(Context MyContext,String oldPath, String newPath) { 
       // Copies only when oldPath exists and otherwise returns silently; newPath is created or
       // overwritten. Both streams close through try-with-resources, and any failure is printed
       // and shown as a Toast naming newPath.
       try { 
           int bytesum = 0; 
           int byteread = 0; 
           File oldfile = new File(oldPath); 
           if (oldfile.exists()) { //文件存在时 
               try (InputStream inStream = new FileInputStream(oldPath); //读入原文件 
                       FileOutputStream fs = new FileOutputStream(newPath)) { 
                   byte[] buffer = new byte[1444]; 
                   while ( (byteread = inStream.read(buffer)) != -1) { 
                       // bytesum is a running total that is printed after each chunk and never
                       // returned.
                       bytesum += byteread; //字节数 文件大小 
                       System.out.println(bytesum); 
                       fs.write(buffer, 0, byteread); 
                   } 
               } 
           } 
       } 
       catch (Exception e) { 
           System.out.println("复制单个文件操作出错"); 
           e.printStackTrace(); 
           Toast.makeText(MyContext, newPath+":"+e.getMessage(), Toast.LENGTH_LONG).show();
       } 

   } 
}
