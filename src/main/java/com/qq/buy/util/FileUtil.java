/*
 * Static helpers for file and stream I/O: whole files are read or written as UTF-8 text, raw bytes
 * or Java-serialized objects, and MD5 and CRC32 checksums are computed over byte arrays. Most
 * methods open their own streams, catch failures, log them under one tag and return an empty
 * string, null or false instead of throwing. copy is the exception: it propagates IOException to
 * read, which builds on it. closeStream gives several readers and writers a null-tolerant close
 * that logs errors rather than throwing.
 */
package com.qq.buy.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public class FileUtil {

	private final static String tag = "FileUtil";
	private static final int IO_BUFFER_SIZE = 1024;

	public static String getMD5Hex(String text) {
		// getBytes() uses the platform default charset, so the same text can hash differently on
		// devices with different defaults.
		byte[] md5 = getMD5(text.getBytes());
		// BigInteger reads the digest as a signed two's-complement number and abs() drops the
		// sign, so the base-36 result never starts with '-' and its length varies with the leading
		// digits.
		BigInteger bi = new BigInteger(md5).abs();
		return bi.toString(36);
	}

	public static byte[] getMD5(byte[] data) {
		MessageDigest m = null;
		byte[] d1 = null;
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(data);
			d1 = m.digest();
			return d1;
		} catch (NoSuchAlgorithmException e) {
			Log.e(tag, "getMD5", e);
		}

		// Reached only when MD5 is unavailable, so callers then receive null.
		return d1;
	}

	public static String readStr(String filepath) {
		StringBuffer buf = new StringBuffer("");
		InputStreamReader reader = null;
		BufferedReader in = null;
		try {
			reader = new InputStreamReader(new FileInputStream(filepath), "utf-8");
			in = new BufferedReader(reader);
			// readLine strips line terminators and lines are appended with no separator, so a file
			// holding "a\nb" comes back as "ab".
			String str = in.readLine();
			if (str != null)
				buf.append(str);
			while (true) {
				str = in.readLine();
				if (str == null)
					break;
				buf.append(str);
			}
		} catch (Exception ex) {
			// Any failure, including a missing file, yields "", which looks the same as an empty
			// file.
			return "";
		} finally {
			closeStream(in);
			closeStream(reader);
		}

		return buf.toString();
	}

	public static void writeStr(String filepath, String src) {
		PrintWriter out = null;
		try {
			// FileOutputStream truncates an existing file, so src replaces its contents rather
			// than being appended.
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath), "utf-8")));

			out.write(src);
			out.flush();
		} catch (Exception e) {
			Log.e(tag, "write", e);
		} finally {
			closeStream(out);
		}
	}

	/**
	 * Buffered copy of the input stream into the output stream
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// read returns -1 only at end of stream, and each pass writes just the bytes filled.
		// Neither stream is closed or flushed here, so the caller owns both.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}
	
	public static byte[] read(String filename) {
		InputStream is = null;
		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			File file = new File(filename);
			// A missing path or a directory returns null, while an existing empty file returns a
			// zero-length array.
			if (file.exists() && file.isFile()) {
				is = new FileInputStream(file);

				copy(is, baos);
				data = baos.toByteArray();
			}

		} catch (IOException e) {
			Log.e(tag, "closeStream", e);
		} finally {
			closeStream(is);
		}
		return data;
	}

	public static boolean write(String filename, byte[] data) {
		File f = new File(filename);
		boolean ret = false;
		FileOutputStream fos = null;
		try {
			if (!f.exists()) {
				try {
					// The result of createNewFile is ignored; the FileOutputStream below creates
					// the file anyway when its parent directory exists.
					f.createNewFile();
				} catch (Exception ef) {
					Log.e(tag, "write", ef);
				}
			}
			fos = new FileOutputStream(f);
			fos.write(data);
			ret = true;
		} catch (Exception e) {
			Log.e(tag, "write", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	 /**
     * 写入数据，首先将预写部分写入文件
     * @param filename
     * @param pre
     * @param data
     * @return
     */
    public static boolean writeAddPre(String filename,byte[] pre, byte[] data) {
        File f = new File(filename);
        boolean ret = false;
        FileOutputStream fos = null;
        try {
            if (!f.exists()){
                try{
                    f.createNewFile();
                }catch(Exception ef){
                    Log.e(tag, "write", ef);
                }
            }
            fos = new FileOutputStream(f);
            // pre is written before data, and the file is truncated first, so the file holds
            // exactly pre followed by data.
            fos.write(pre);
            fos.write(data);
            ret = true;
        } catch (Exception e) {
            Log.e(tag, "write", e);
        }finally{
            if (fos != null){
            	try {
            		fos.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            }
        }
        return ret;
    }

    public static long checkFileCRC(byte[] buf2)
    {
        long ret;

        CRC32 crc = new CRC32();
        crc.update(buf2);
        // getValue holds the unsigned 32-bit checksum in the low bits of the long, so results
        // range from 0 to 4294967295.
        ret = crc.getValue();

        return ret;

    }

	/**
	 * 如果传入的流对象不为null，则关闭该流
	 * 
	 * @param stream
	 * @return void
	 */
	public static void closeStream(Closeable stream) {
		// Accepting null lets finally blocks close every stream without tracking which ones were
		// opened.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e(tag, "closeStream", e);
			}
		}
	}
	
	public static boolean writeObject(String filepath, Object src) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		boolean ret = false;
		try {
			fos= new FileOutputStream(filepath);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(src);
			oos.flush();
			ret = true;
		} catch (Exception e) {
			Log.e(tag, "writeObject", e);
		} finally {
			closeStream(oos);
			closeStream(fos);
		}
		return ret;
	}

	public static Object readObject(String filepath) {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		Object ret = null;
		try {
			fis= new FileInputStream(filepath);
			ois = new ObjectInputStream(fis);
			// The result is null on any failure, such as a missing file or an unknown class;
			// callers must cast it.
			ret = ois.readObject();
		} catch (Exception e) {
			Log.e(tag, "writeObject", e);
		} finally {
			closeStream(ois);
			closeStream(fis);
		}
		return ret;
	}
}
