/*
 * Talks to the server over raw TCP sockets. Each call opens a socket, writes a request string,
 * reads until the server closes the connection, and returns what arrived. SocketConString returns
 * the reply as text. SocketConByte returns raw bytes and reports download progress to a Handler.
 * SocketConPostString sends a length header, waits for a short reply, then streams the body in
 * 1024-byte pieces while reporting upload progress. Failures are never thrown: they come back as
 * error text or bytes in place of the reply.
 */
package NetWork;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calriria.carmate.CarMatApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketCon
{
	public Context context;
	public String error = "";
	/**
	 * Read timeout in milliseconds for the string and byte requests; the post request uses its own
	 * fixed 300000.
	 */
	public int timeOut = 120000;
	long fileSize = 0;
	String filename = "";
	/**
	 * Set by the Handler constructor and used only by SocketConPostString; SocketConByte takes its
	 * own Handler parameter, which hides this one.
	 */
	Handler handler;
	int downLoadPercent;

	/**
	 * @ 默认
	 */
	public SocketCon()
	{
	}

	/**
	 * @ 用于文件下载，给handler赋值
	 */
	public SocketCon(Handler inHandler)
	{
		handler = inHandler;
	}

	/**
	 * @ 用于字符串请求
	 */
	public String SocketConString(String ip, int port, String sendMsg)
	{
		// Removing "amp;" turns each "&amp;" into a plain "&", but it also removes that text
		// wherever else it appears.
		sendMsg = sendMsg.replace("amp;", "");
		String receiveStr = "";
		Socket soc = null;
		DataOutputStream dos = null;
		DataInputStream ds = null;
		try
		{
			soc = new Socket(ip, port);
			// Applies to each read: a read that waits longer than timeOut throws
			// SocketTimeoutException, which ends the request.
			soc.setSoTimeout(timeOut);

			OutputStream out = soc.getOutputStream();
			dos = new DataOutputStream(out);
			ds = new DataInputStream(new BufferedInputStream(soc.getInputStream()));
			dos.write(sendMsg.getBytes());
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			byte[] abyte = new byte[5120];
			int len;
			// Only end of stream stops this loop, so the server must close its side for the call
			// to return before the timeout.
			while ((len = ds.read(abyte)) != -1)
			{
				aos.write(abyte, 0, len);
			}
			// Decoded once, after all bytes have arrived, so a multi-byte character split across
			// reads is still read correctly; the platform default charset is used.
			receiveStr = new String(aos.toByteArray());

			dos.close();
			ds.close();
		}
		catch (SocketTimeoutException ste)
		{
			// The timeout text is returned as if it were the reply, so callers can tell it apart
			// only by comparing against this string.
			receiveStr = "The operation timed out";
			ste.printStackTrace();
		}
		catch (Exception e)
		{
			receiveStr = "Error1:" + e.getMessage();
			e.printStackTrace();
		}
		finally
		{
			if (soc != null)
			{
				try
				{
					soc.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return receiveStr;
	}

	/**
	 * @ 用于字节返回和文件下载
	 */
	public byte[] SocketConByte(Handler handler, String ip, int port, String sendMsg, int fileSize)
	{
		sendMsg = sendMsg.replace("amp;", "");
		byte[] receivebyte;
		Socket soc = null;
		DataOutputStream dos = null;
		DataInputStream ds = null;

		try
		{
			soc = new Socket(ip, port);
			soc.setSoTimeout(timeOut);

			OutputStream out = soc.getOutputStream();
			dos = new DataOutputStream(out);
			ds = new DataInputStream(new BufferedInputStream(soc.getInputStream()));
			dos.write(sendMsg.getBytes());
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			byte[] abyte = new byte[1024];
			int len;
			while ((len = ds.read(abyte)) != -1)
			{
				aos.write(abyte, 0, len);
				if (handler != null)
				{
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("state", 202);
					
					// Example: 51200 bytes received of a fileSize of 102400 gives 50. With a
					// fileSize of 0, the float division gives Infinity, and the cast yields
					// Integer.MAX_VALUE.
					downLoadPercent = (int) ((float) aos.size() / fileSize * 100.0);
					// Counts reads, not bytes: it rises by one for each chunk of up to 1024 bytes.
					CarMatApplication.getInstance().DownloadSize++;
					b.putInt("progress", downLoadPercent);
					b.putString("res",downLoadPercent+"_____________"+(float) aos.size() / fileSize+"___"+aos.size()+" _______"+fileSize);
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
			// State 202 is sent for each chunk and 201 once at the end; both failure branches send
			// state 1.
			if (handler != null)
			{
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", 201);
				b.putString("res", "");
				msg.setData(b);
				handler.sendMessage(msg);
			}
			receivebyte = aos.toByteArray();
			dos.close();
			ds.close();
		}
		catch (SocketTimeoutException ste)
		{
			receivebyte = "The operation timed out".getBytes();
			if (handler != null)
			{
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", 1);
				b.putString("res", "");
				msg.setData(b);
				handler.sendMessage(msg);
			}
			ste.printStackTrace();
		}
		catch (Exception e)
		{
			if (handler != null)
			{
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", 1);
				b.putString("res", "");
				msg.setData(b);
				handler.sendMessage(msg);
			}
			// Any other failure also returns the bytes of the timeout text, so callers cannot tell
			// it from a real timeout by the result.
			receivebyte = "The operation timed out".getBytes();
			e.printStackTrace();
		}
		finally
		{
			if (soc != null)
			{
				try
				{
					soc.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return receivebyte;
	}

	public String SocketConPostString(String ip, int port, String sendMsg)
	{
		// Besides the "amp;" removal, a literal "+" is sent as "%2B" so the receiver does not read
		// it as a space.
		sendMsg = sendMsg.replace("amp;", "").replace("+", "%2B");
		String receiveStr = "";
		Socket soc = null;
		DataOutputStream dos = null;
		DataInputStream ds = null;
		try
		{
			soc = new Socket(ip, port);
			soc.setSoTimeout(300000);
			soc.setSendBufferSize(1024);

			OutputStream out = soc.getOutputStream();
			dos = new DataOutputStream(out);
			ds = new DataInputStream(new BufferedInputStream(soc.getInputStream()));
			// The header gives the body length in bytes after charset encoding, which is more than
			// the character count for non-ASCII text.
			dos.write(("UP012" + "|" + String.valueOf(sendMsg.getBytes().length)).getBytes());

			byte[] SendByte = sendMsg.getBytes();
			int Offset;
			int Count;
			int upLoadSize = SendByte.length;
			int currupLoadSize = 0;
			byte[] okByte = new byte[10];
			// Blocks until the server answers the header with up to 10 bytes, or the timeout
			// expires. The contents are not checked; they only delay the body until the server
			// responds.
			ds.read(okByte);
			// Example: a 2500-byte body goes out as 1024, 1024 and 452 bytes, with states 999, 999
			// and 998. An empty body sends no progress messages.
			for (Offset = 0; Offset < SendByte.length; Offset += 1024)
			{
				Count = SendByte.length - Offset;
				if (Count > 1024)
				{
					Count = 1024;
				}
				currupLoadSize = currupLoadSize + Count;

				// Each progress message is sent before its chunk is written, so 998 means the last
				// chunk is about to go, not that it has been sent.
				if (handler != null)
				{
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();

					if (currupLoadSize >= upLoadSize)
					{
						b.putInt("state", 998);
					}
					else
					{
						b.putInt("state", 999);
					}
					b.putString("res", "");
					b.putInt("upLoadSize", upLoadSize);
					b.putInt("currupLoadSize", currupLoadSize);
					msg.setData(b);
					handler.sendMessage(msg);
				}
				dos.write(SendByte, Offset, Count);
			}
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			byte[] abyte = new byte[1024];
			int len;
			while ((len = ds.read(abyte)) != -1)
			{

				aos.write(abyte, 0, len);
			}
			receiveStr = new String(aos.toByteArray());
			dos.close();
			ds.close();
		}
		catch (SocketTimeoutException ste)
		{
			receiveStr = "The operation timed out";
			ste.printStackTrace();
		}
		catch (Exception e)
		{
			receiveStr = "socket错误：" + e.getMessage();
			e.printStackTrace();
		}
		finally
		{
			if (soc != null)
			{
				try
				{
					soc.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return receiveStr;
	}

}
