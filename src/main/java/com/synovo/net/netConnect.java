/*
 * Runs backend requests and image downloads on fresh background threads and reports each outcome
 * to a caller-supplied Handler as a Message. On success the message's what is the HTTP status 200
 * or one of the private codes, and its obj carries the response text, local path or nickname; on
 * failure what is one of the private failure codes. Each backend URL starts from a fixed prefix
 * passed through server(), which a system property can redirect. The avatar loaders look in the
 * PmiApp.sDir cache first, with the file name checked by isInsideDir, decode into a shared Bitmap
 * field and save fresh downloads back as PNG. Every public request method returns at once, so
 * callers must read results from the Handler on its own thread.
 */
package com.synovo.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.synovo.database.friendInfo;
import com.synovo.pmi.PmiApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class netConnect {
	/**
	 * Message.what codes for non-HTTP outcomes; they stay clear of 200, which the request methods
	 * use as what on success, so a Handler can switch on what alone.
	 */
	private static final int ADD_USER_IMAGE = 89;
	private static final int ADD_FRIEND = 90;
	private static final int DOWNLOAD_HEX = 91;
	private static final int GET_HISTORY_ERRO = 92;
	private static final int FAIL_MSG = 99;
	/**
	 * Base prefix for the backend calls; it is always passed through server() before use.
	 */
	private final static String idtnet = "http://dev.server.example:8080/skeleton/PMI/";

	/**
	 * The system property pmi.server (e.g. "http://127.0.0.1:8080/skeleton/") replaces the
	 * "http://<host>:8080/skeleton/" prefix of a backend URL; without it the URL stays.
	 */
	public static String server(String url) {
		String s = System.getProperty("pmi.server");
		return s == null ? url : url.replaceFirst("^http://[^/]+:8080/skeleton/", s);
	}

	private static Toast mToast;
	private static String imageLock = "imagelock";

	/*
	 * get方法,发送uri，请求网络数据
	 *
	 * @throws IOException
	 *
	 * @throws Exception
	 */
	public static void getResultForHttpGet(final String url,
			final Handler handler) throws Exception, IOException {
		// The request runs on its own thread because network calls may not block the caller; the
		// result comes back only through the handler.
		new Thread() {
			@Override
			public void run() {
				try {

					String idturi = server(idtnet) + url;
					// 根据地址创建请求
					HttpGet request = new HttpGet(idturi);
					// 设置超时时间, 服务器与目标主机连接建立的时间, 也称为连接的握手时间,连接超时，请求时间
					HttpParams httpParams = request.getParams();
					// 20000 ms is the connection timeout only; how long reading the body may take
					// is left to the client's defaults.
					HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
					request.setParams(httpParams);

					HttpResponse response = new DefaultHttpClient()
							.execute(request);
					int code = response.getStatusLine().getStatusCode();

					// A 200 response sends what=200 with the UTF-8 body; any other status or an
					// IOException sends FAIL_MSG with an empty string, so the Handler never sees
					// the failing status code.
					if (code == HttpStatus.SC_OK) {
						String string = EntityUtils.toString(
								response.getEntity(), "UTF-8");// 取出应答字符串

						Message msg = handler.obtainMessage(code, string);
						msg.sendToTarget();
					} else {
						Message msg = handler.obtainMessage(FAIL_MSG, "");
						msg.sendToTarget();

					}

				} catch (IOException e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage(FAIL_MSG, "");
					msg.sendToTarget();
				}
			}
		}.start();
	}
	/**
	 * Same answers as getResultForHttpGet, but the parameters (already URL-encoded, "a=1&b=2") go
	 * as a form body of a POST, so passwords stay out of the URL.
	 */
	public static void getResultForHttpPost(final String url, final String params,
			final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpPost request = new HttpPost(server(idtnet) + url);
					HttpConnectionParams.setConnectionTimeout(request.getParams(), 20000);
					// The body is sent as given, so the caller must URL-encode keys and values
					// beforehand, e.g. "phone=138&pwd=a%26b".
					StringEntity entity = new StringEntity(params, "UTF-8");
					entity.setContentType("application/x-www-form-urlencoded");
					request.setEntity(entity);
					HttpResponse response = new DefaultHttpClient().execute(request);
					int code = response.getStatusLine().getStatusCode();
					// Same reporting as the GET version: what=200 with the UTF-8 body, otherwise
					// FAIL_MSG with "".
					if (code == HttpStatus.SC_OK) {
						handler.obtainMessage(code, EntityUtils.toString(response.getEntity(), "UTF-8")).sendToTarget();
					} else {
						handler.obtainMessage(FAIL_MSG, "").sendToTarget();
					}
				} catch (IOException e) {
					e.printStackTrace();
					handler.obtainMessage(FAIL_MSG, "").sendToTarget();
				}
			}
		}.start();
	}
	/**
	 * Follows the same steps and sends the same messages as getResultForHttpGet, so a caller can
	 * use whichever one it already has.
	 */
	public static void getResultForHttpGet2(final String url,
			final Handler handler) throws Exception, IOException {
		new Thread() {
			@Override
			public void run() {
				try {

					String idturi = server(idtnet) + url;
					// 根据地址创建请求
					HttpGet request = new HttpGet(idturi);
					// 设置超时时间, 服务器与目标主机连接建立的时间, 也称为连接的握手时间,连接超时，请求时间
					HttpParams httpParams = request.getParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
					request.setParams(httpParams);

					HttpResponse response = new DefaultHttpClient()
							.execute(request);
					int code = response.getStatusLine().getStatusCode();

					if (code == HttpStatus.SC_OK) {
						String string = EntityUtils.toString(
								response.getEntity(), "UTF-8");// 取出应答字符串

						Message msg = handler.obtainMessage(code, string);
						msg.sendToTarget();
					} else {
						Message msg = handler.obtainMessage(FAIL_MSG, "");
						msg.sendToTarget();

					}

				} catch (IOException e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage(FAIL_MSG, "");
					msg.sendToTarget();
				}
			}
		}.start();
	}

	// 获取文件
	public static void getfile(final String newFilename, final String name,
			final Handler handler) {

		new Thread() {
			@Override
			public void run() {
				// Any earlier copy is removed first so a failed download never leaves an old file
				// that looks current.
				File file = new File(newFilename);
				if (file.exists())
					file.delete();
				try {

					// The file is fetched from the download folder on the same host prefix, so
					// server() redirects it too.
					String _urlStr = server("http://dev.server.example:8080/skeleton/AppDownload/")
							+ name;

					URL _url = new URL(_urlStr);// 以指定的字符串创建一个URL object
					URLConnection con = _url.openConnection();// 返回一个URLConnection
																// object,它表示到URL所引用的远程对象的连接
					byte[] bs = new byte[1024];

					int len;
					// try-with-resources closes both streams before the success message goes out,
					// so the Handler sees the complete file on disk.
					try (InputStream is = con.getInputStream();
							OutputStream os = new FileOutputStream(newFilename)) {
						while ((len = is.read(bs)) != -1) {
							os.write(bs, 0, len);
						}
					}

					// Success reports DOWNLOAD_HEX with the local path. Any exception reports
					// FAIL_MSG and deletes what was written.
					Message msg = handler.obtainMessage(DOWNLOAD_HEX,
							newFilename);
					msg.sendToTarget();

				} catch (Exception e) {
					e.printStackTrace();
					// The failing download deletes the partial file, and FAIL_MSG follows.
					file.delete();
					Message msg = handler.obtainMessage(FAIL_MSG, "");
					msg.sendToTarget();
				}
			}
		}.start();

	}

	// 判断本地文件名拼接后是否仍位于目录之内
	private static boolean isInsideDir(String dir, String name) {
		// Checks that dir + name, concatenated exactly as the avatar loaders build the photo path,
		// still resolves inside dir. Example: dir "/sdcard/pmi/" and name "../x.png" resolve to
		// "/sdcard/x.png", which lacks the prefix "/sdcard/pmi/", so the result is false.
		try {
			String base = new File(dir).getCanonicalPath();
			// The trailing separator keeps a sibling such as "/sdcard/pmi2/a.png" from passing the
			// prefix test against "/sdcard/pmi".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(dir + name).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			// A path that cannot be resolved counts as outside, so callers report FAIL_MSG.
			return false;
		}
	}

	/**
	 * Formats the current time in the device's default time zone with a 24-hour clock; a new
	 * formatter is created each call because SimpleDateFormat is not thread-safe.
	 */
	private static String getCurrentDateTime() {

		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间　

		return formatter.format(curDate);

	}

	public static void SendHistoryPost(final JSONArray jsonArray,
			final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(server(idtnet) + "savePMIList");
					// The server receives the records wrapped as {"pMIDataCollocations": [...]}.
					JSONObject object = new JSONObject();
					object.put("pMIDataCollocations", jsonArray);

					StringEntity strEntity = new StringEntity(
							object.toString(), "UTF-8");
					strEntity.setContentEncoding("UTF-8");
					strEntity.setContentType("application/json");

					post.setEntity(strEntity);

					HttpResponse httpResponse = client.execute(post);

					int code = httpResponse.getStatusLine().getStatusCode();
					// Success sends what=200 with an empty obj. Any other status, and any
					// exception including a JSONException from put, sends GET_HISTORY_ERRO.
					if (code == HttpStatus.SC_OK) {
						Message msg = handler.obtainMessage(code, "");
						msg.sendToTarget();

					} else {
						Message msg = handler.obtainMessage(GET_HISTORY_ERRO,
								"");
						msg.sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage(GET_HISTORY_ERRO, "");
					msg.sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * 传递一个xml字符串，得到一个转化为UTF－8字符串
	 */
	public static String getUTF8XMLString(String xml) {
		// A StringBuffer Object
		StringBuffer sb = new StringBuffer();
		// The text is percent-encoded with URLEncoder, so spaces become "+" and "<" becomes "%3C";
		// if UTF-8 were unsupported the method would return "".
		sb.append(xml);
		String xmlUTF8 = "";
		try {
			xmlUTF8 = URLEncoder.encode(new String(sb.toString().getBytes(
					"UTF-8")), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return xmlUTF8;

	}

	public static void postFile(final String uploadFile, final String phone,
			final String nickname, final Handler handler) throws ClientProtocolException,
			IOException, JSONException {

		new Thread() {
			@Override
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(server(idtnet) + "updatePerson");
					MultipartEntity mpEntity = new MultipartEntity();
					File file = new File(uploadFile);
					// A missing file ends the thread without sending any message, so the Handler
					// gets no reply at all in that case.
					if (!file.exists())
						return;

					mpEntity.addPart("imgFile", new FileBody(file));
					mpEntity.addPart("phone", new StringBody(phone));
					// Only the nickname part is given an explicit UTF-8 charset; the phone part
					// uses StringBody's default.
					mpEntity.addPart("nickname", new StringBody(nickname,Charset.forName("UTF-8")));
					httppost.setEntity(mpEntity);
					HttpResponse response = httpclient.execute(httppost);
					int code = response.getStatusLine().getStatusCode();

					// 200 sends what=200 with the response body; other statuses or exceptions send
					// FAIL_MSG.
					if (HttpStatus.SC_OK == code) {
						String res = EntityUtils.toString(response.getEntity());

						Message msg = handler.obtainMessage(code, res);
						msg.sendToTarget();

					} else {
						Message msg = handler.obtainMessage(FAIL_MSG, "");
						msg.sendToTarget();
					}

					// The client is shut down only after a message has been sent on the normal
					// path.
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage(FAIL_MSG, "");
					msg.sendToTarget();
				}
			}
		}.start();
	}

	// 自己头像查找与下载
	public synchronized static void getUHPBitmap(final String path,final Handler handler)
			throws Exception {

		new Thread(new Runnable() {
			@Override
			public void run() {

				// 长地址时取固定前缀之后的部分作为本地文件名
				String image_path = PmiApp.phone_number + ".png";
				// Paths longer than 52 characters use everything from index 48 on as the local
				// name; e.g. a 60-character path gives a 12-character name. Shorter paths fall
				// back to "<phone_number>.png".
				int len = path.length();
				if (len > 52) {
					image_path = path.substring(48, len);
				}

				File destDir = new File(PmiApp.sDir);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}

				// The derived name comes from the path, so it is checked to stay inside the cache
				// directory before any read, write or delete.
				if (!isInsideDir(PmiApp.sDir, image_path)) {
					if (handler != null)
						handler.obtainMessage(FAIL_MSG, "").sendToTarget();
					return;
				}

				String photoUrl = PmiApp.sDir + image_path;

				File file = new File(photoUrl);
				HttpURLConnection httpURLconnection = null;
				try {
					// A cached file is decoded into the shared PmiApp field; a null decode throws,
					// so the catch block deletes the unreadable file and the next call downloads
					// it again.
					if (file.exists()) {
						InputStream fis = new FileInputStream(new File(photoUrl));
						PmiApp.user_head_portrait_bmp = BitmapFactory.decodeStream(fis);
						fis.close();
						if (PmiApp.user_head_portrait_bmp == null)
							throw new IOException("unreadable image " + photoUrl);
						if (handler != null) {
							handler.obtainMessage(ADD_USER_IMAGE, PmiApp.nickname)
									.sendToTarget();

						}
					} else {
						// 否则进行网络运行连接下载
						URL url = new URL(path);
						httpURLconnection = (HttpURLConnection) url
								.openConnection();
						httpURLconnection.setRequestMethod("GET");
						httpURLconnection.setReadTimeout(20000);
						int status = httpURLconnection.getResponseCode();
						if (status == HttpStatus.SC_OK) {
							InputStream in = httpURLconnection.getInputStream();
							// 解析图片
							PmiApp.user_head_portrait_bmp = BitmapFactory
									.decodeStream(in);
							in.close();
							Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
							// PNG is lossless, so Android ignores the quality value here.
							int quality = 100;
							try {
								OutputStream stream = new FileOutputStream(
										photoUrl);
								PmiApp.user_head_portrait_bmp.compress(format,
										quality, stream);
								stream.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();

							}
							if (handler != null) {
								handler.obtainMessage(ADD_USER_IMAGE, PmiApp.nickname)
										.sendToTarget();

							}
						}
						else{
							// A non-200 status sends FAIL_MSG, and the field keeps whatever bitmap
							// it held before.
							if (file.exists())
								file.delete();
							if (handler != null)
								handler.obtainMessage(FAIL_MSG, "").sendToTarget();
						}

						if (httpURLconnection != null) {
							httpURLconnection.disconnect();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (httpURLconnection != null)
						httpURLconnection.disconnect();
					// Any failure removes the cached file, including one the compress step may
					// have half-written, so a bad image is never reused.
					if (file.exists())
						file.delete();
					if (handler != null)
						handler.obtainMessage(FAIL_MSG, "").sendToTarget();
				}
			}
		}).start();

	}
	// 查找与下载头像
	public synchronized static void getfriendInfoBitmap(
			final friendInfo friendI, final Handler handler)
			throws Exception {

		// Same cache-then-download steps as getUHPBitmap, but the URL, fallback phone name, bitmap
		// field and nickname come from the given friendInfo, and success sends ADD_FRIEND with the
		// friend's nickname.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// 长地址时取固定前缀之后的部分作为本地文件名
				String image_path = friendI.phone + ".png";
				int len = friendI.head_portrait.length();
				// Same naming rule: beyond 52 characters, the name is the portrait URL from index
				// 48 on.
				if (len > 52) {
					image_path = friendI.head_portrait.substring(48, len);
				}

				File destDir = new File(PmiApp.sDir);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}

				// The friend's URL decides the file name, so it must stay inside PmiApp.sDir
				// before the file is touched.
				if (!isInsideDir(PmiApp.sDir, image_path)) {
					if (handler != null)
						handler.obtainMessage(FAIL_MSG, "").sendToTarget();
					return;
				}

				String photoUrl = PmiApp.sDir + image_path;

				File file = new File(photoUrl);
				HttpURLConnection httpURLconnection = null;
				// 首先查询是否存在，存在直接从文件中取
				try {

					if (file.exists()) {// 本地存有照片
						InputStream fis = new FileInputStream(new File(photoUrl));
						friendI.head_portrait_bitmap = BitmapFactory
								.decodeStream(fis);
						fis.close();
						// An undecodable cached file throws so the catch deletes it and reports
						// FAIL_MSG.
						if (friendI.head_portrait_bitmap == null)
							throw new IOException("unreadable image " + photoUrl);
						if (handler != null) {
							handler.obtainMessage(ADD_FRIEND, friendI.nickname)
									.sendToTarget();

						}
					} else {
						// 否则进行网络运行连接下载
						URL url = new URL(friendI.head_portrait);
						httpURLconnection = (HttpURLConnection) url
								.openConnection();
						httpURLconnection.setRequestMethod("GET");
						httpURLconnection.setReadTimeout(20000);
						int status = httpURLconnection.getResponseCode();
						if (status == HttpStatus.SC_OK) {
							InputStream in = httpURLconnection.getInputStream();
							// 解析图片
							friendI.head_portrait_bitmap = BitmapFactory
									.decodeStream(in);
							in.close();
							Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
							int quality = 100;
							try {
								OutputStream stream = new FileOutputStream(
										photoUrl);
								friendI.head_portrait_bitmap.compress(format,
										quality, stream);
								stream.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();

							}
							if (handler != null) {
								handler.obtainMessage(ADD_FRIEND, friendI.nickname)
										.sendToTarget();

							}
						}
						else{
							if (file.exists())
								file.delete();
							if (handler != null)
								handler.obtainMessage(FAIL_MSG, "").sendToTarget();
						}

						if (httpURLconnection != null) {
							httpURLconnection.disconnect();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (httpURLconnection != null)
						httpURLconnection.disconnect();
					// Removes a corrupt or partly written cache file after any failure.
					if (file.exists())
						file.delete();
					if (handler != null)
						handler.obtainMessage(FAIL_MSG, "").sendToTarget();
				}
			}
		}).start();

	}
	// 查找与下载头像
	public synchronized static void getfriendInfoBitmap2(
			final friendInfo friendI, final Handler handler)
			throws Exception {

		// Repeats the steps of getfriendInfoBitmap for the given friendInfo: same naming rule,
		// checks, cache handling and ADD_FRIEND or FAIL_MSG reports.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// 长地址时取固定前缀之后的部分作为本地文件名
				String image_path = friendI.phone + ".png";
				int len = friendI.head_portrait.length();
				if (len > 52) {
					image_path = friendI.head_portrait.substring(48, len);
				}

				File destDir = new File(PmiApp.sDir);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}

				// The name taken from the friend's URL must resolve inside the cache directory, or
				// FAIL_MSG is sent.
				if (!isInsideDir(PmiApp.sDir, image_path)) {
					if (handler != null)
						handler.obtainMessage(FAIL_MSG, "").sendToTarget();
					return;
				}

				String photoUrl = PmiApp.sDir + image_path;

				File file = new File(photoUrl);
				HttpURLConnection httpURLconnection = null;
				// 首先查询是否存在，存在直接从文件中取
				try {

					if (file.exists()) {// 本地存有照片
						InputStream fis = new FileInputStream(new File(photoUrl));
						friendI.head_portrait_bitmap = BitmapFactory
								.decodeStream(fis);
						fis.close();
						// A cached file that fails to decode throws, so the catch deletes it for a
						// fresh download next time.
						if (friendI.head_portrait_bitmap == null)
							throw new IOException("unreadable image " + photoUrl);
						if (handler != null) {
							handler.obtainMessage(ADD_FRIEND, friendI.nickname)
									.sendToTarget();

						}
					} else {
						// 否则进行网络运行连接下载
						URL url = new URL(friendI.head_portrait);
						httpURLconnection = (HttpURLConnection) url
								.openConnection();
						httpURLconnection.setRequestMethod("GET");
						httpURLconnection.setReadTimeout(20000);
						int status = httpURLconnection.getResponseCode();
						if (status == HttpStatus.SC_OK) {
							InputStream in = httpURLconnection.getInputStream();
							// 解析图片
							friendI.head_portrait_bitmap = BitmapFactory
									.decodeStream(in);
							in.close();
							Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
							int quality = 100;
							try {
								OutputStream stream = new FileOutputStream(
										photoUrl);
								friendI.head_portrait_bitmap.compress(format,
										quality, stream);
								stream.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();

							}
							if (handler != null) {
								handler.obtainMessage(ADD_FRIEND, friendI.nickname)
										.sendToTarget();

							}
						}
						else{
							if (file.exists())
								file.delete();
							if (handler != null)
								handler.obtainMessage(FAIL_MSG, "").sendToTarget();
						}

						if (httpURLconnection != null) {
							httpURLconnection.disconnect();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (httpURLconnection != null)
						httpURLconnection.disconnect();
					// After any failure, the cached file is deleted and FAIL_MSG is sent if a
					// handler was given.
					if (file.exists())
						file.delete();
					if (handler != null)
						handler.obtainMessage(FAIL_MSG, "").sendToTarget();
				}
			}
		}).start();

	}

}
