/*
 * Static helpers for unit conversion, zero-padded number text, timestamps, stream reading, JPEG
 * recompression of images and mapping plate-type names to codes. None of them keeps state. The
 * three image methods decode to a Bitmap, compress it as JPEG at quality 30 and return the bytes,
 * or return null when decoding or compressing fails. They differ only in how much they subsample
 * first.
 */
package Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Trans {

	/**
	 * Converts a length in dp to pixels using the display density, adding 0.5 so the int cast
	 * rounds to nearest for positive values. For example, 11 at density 1.5 gives 16.5 + 0.5 = 17.
	 */
	public static int GetPX(double TransLength,Context context){
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (TransLength * scale + 0.5);
	}
	
	/**
	 * Left-pads Value's decimal text with zeros up to Lenth characters and leaves longer text
	 * alone: (2, 3) gives "03" and (4, 2024) gives "2024". DateTimeView builds its picker text
	 * with it.
	 */
	public static String TransDate(int Lenth,int Value){
		String ReturnString = String.valueOf(Value);
		if(ReturnString.length()<Lenth){
			for(int i=ReturnString.length();i<Lenth;i++){
				ReturnString = "0"+ReturnString;
			}
		}
		return ReturnString;
	}
	
	public static String currTime() { 
        // Formats the current local time with Chinese year, month, day, hour, minute and second
        // markers, using a 24-hour clock.
        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒"); 
        return df.format(new Date()); 
	} 
	
	/**
	 * Copies the stream into memory in 4096-byte chunks until read returns -1. The caller keeps
	 * ownership and must close input.
	 */
	public  static byte[] toByteArray(InputStream input) throws IOException {
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	    byte[] buffer = new byte[4096];
	    int n = 0;
	    while (-1 != (n = input.read(buffer))) {
	      output.write(buffer, 0, n);
	    }
	    return output.toByteArray();
	}
	
	public static byte[] densityImageByte(byte[] oldImageByte){
		
        Bitmap bmp = null;
        try
        {
                ByteArrayOutputStream Os = new ByteArrayOutputStream();
                InputStream Is = new ByteArrayInputStream(oldImageByte); 
                // decodeStream returns null for bytes it cannot decode; the compress call below
                // then throws inside the try, and the method returns null.
                bmp = BitmapFactory.decodeStream(Is);
                // The bitmap is recycled only after a successful compress.
                if(bmp.compress(Bitmap.CompressFormat.JPEG, 30, Os))
                {
                        Os.flush();
                        Os.close();
                        bmp.recycle();
                        return Os.toByteArray();
                }
        }
        catch (Exception e)
        {
                return null;
        }
        return null;
	}
	
	public static byte[] densitySmallImageByte(byte[] oldImageByte){
		
        Bitmap bmp = null;
        try
        {
        	BitmapFactory.Options options = new BitmapFactory.Options(); 
            options.inJustDecodeBounds = false;
            options.inSampleSize = 6; //缩小为1/6值
        	
                ByteArrayOutputStream Os = new ByteArrayOutputStream();
                InputStream Is = new ByteArrayInputStream(oldImageByte); 
                // Decodes at the reduced size set by inSampleSize, then applies the same JPEG step
                // as densityImageByte.
                bmp = BitmapFactory.decodeStream(Is,new Rect(),options);
                if(bmp.compress(Bitmap.CompressFormat.JPEG, 30, Os))
                {
                        Os.flush();
                        Os.close();
                        bmp.recycle();
                        return Os.toByteArray();
                }
        }
        catch (Exception e)
        {
                return null;
        }
        return null;
	}
	
	public static byte[] densityImageFile(String filePath,Context context){
		
        Bitmap bmp = null;
        try
        {
        	BitmapFactory.Options options = new BitmapFactory.Options(); 
            // The first pass reads only the image's dimensions into options without allocating
            // pixels, so the sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            InputStream Is = new FileInputStream(filePath); 
            BitmapFactory.decodeStream(Is,new Rect(),options);
            Is.close();
            
            // The sample size is the height divided by 640, truncated, with 1 as the floor. A
            // 2000-pixel-high image gives 3, and a 600-pixel one gives 0, which becomes 1.
            int sampleSize = (int)(options.outHeight / (float) 640);
            
            if(sampleSize <=0)
            	sampleSize =1;
            
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            //重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false     
            Is = new FileInputStream(filePath);     
            bmp=BitmapFactory.decodeStream(Is,new Rect(), options);    
            Is.close();
            
                ByteArrayOutputStream Os = new ByteArrayOutputStream();
                
                if(bmp.compress(Bitmap.CompressFormat.JPEG, 30, Os))
                {
                        Os.flush();
                        Os.close();
                        bmp.recycle();
                        return Os.toByteArray();
                }
        }
        catch (Exception e)
        {
        	// Errors are shown as a Toast through the application context before null is returned.
        	Toast.makeText(context.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                return null;
        }
        return null;
	}
	
	public static String GetHpzl(String hpzl){
		// Compares hpzl against fixed Chinese category names and returns the matching code string.
		// Any other value falls back to "02", the same code as the first entry, and hpzl must not
		// be null.
		return hpzl.equals("小型汽车")?"02":
				hpzl.equals("大型汽车")?"01":
					hpzl.equals("普通摩托车")?"07":
						hpzl.equals("轻便摩托车")?"08":
							hpzl.equals("武警号牌")?"31":
								hpzl.equals("军队号牌")?"32":
									hpzl.equals("警用汽车")?"23":
										hpzl.equals("警用摩托")?"24":
											hpzl.equals("拖拉机")?"14":
												hpzl.equals("电动自行车")?"101":
													hpzl.equals("其他号牌种类车辆")?"99":
														hpzl.equals("挂车")?"15":
															hpzl.equals("教练汽车")?"16":
																hpzl.equals("无号牌")?"41":
																	hpzl.equals("车架号")?"-1":
																		hpzl.equals("发动机号")?"-2":
																			hpzl.equals("非机动车")?"-3":"02";
	}
}
