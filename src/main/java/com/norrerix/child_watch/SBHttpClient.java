/*
 * Static HTTP layer between the app's screens and the watch server. Most public methods build one
 * form request against the base address, run it on a single lazily created HttpClient, and turn
 * the JSON reply of ret, msg and data into an SResponse. The shared client keeps the cookies set
 * by login, and later calls reuse them, including the HttpURLConnection voice uploads, which copy
 * the first cookie by hand. Many failures pass their msg to isReLogin, which either logs out and
 * yields null or logs in again and yields a CON_FAIL response. Exceptions are printed and
 * swallowed, so the caller gets whatever the SResponse held at that point. A few methods read raw
 * bodies instead of JSON: file downloads, the update XML files and the geocoding lookup.
 */
package com.norrerix.child_watch;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.Charge;
import com.norrerix.child_watch.bean.ContactsBean;
import com.norrerix.child_watch.bean.FriendsApply;
import com.norrerix.child_watch.bean.Geo;
import com.norrerix.child_watch.bean.GroupApply;
import com.norrerix.child_watch.bean.Guardian;
import com.norrerix.child_watch.bean.IconList;
import com.norrerix.child_watch.bean.Message;
import com.norrerix.child_watch.bean.Online;
import com.norrerix.child_watch.bean.ParamResult;
import com.norrerix.child_watch.bean.Pay;
import com.norrerix.child_watch.bean.Point;
import com.norrerix.child_watch.bean.Position;
import com.norrerix.child_watch.bean.ResponseData;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.VoiceQuery;
import com.norrerix.child_watch.bean.Wristband;
import com.norrerix.child_watch.bean.WristbandFriend;
import com.norrerix.child_watch.bean.WristbandGroup;
import com.norrerix.child_watch.ui.Login_Activity;
import com.norrerix.child_watch.util.StringUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 通讯类，负责 应用层与控制层的操作
 *
 */
public class SBHttpClient {
    /**
     * Multipart boundary text. sendVoice declares a local copy with the same value and also writes
     * it literally into its Content-Type header. The body's delimiter lines there are "--" plus
     * this text, so every copy must stay identical or the server cannot split the parts. The
     * uploads built with MultipartRequestEntity generate their own boundary and do not use it.
     */
    static final String BOUNDARY = "------WebKitFormBoundaryUey8ljRiiZqhZHBu";
    private static final String TAG = "http client";

    /**
     * The one HttpClient used by every call here, created on first use by getClient. Its state
     * holds the cookies from login, and they are sent with later requests. Replacing or nulling it
     * through reSetClient therefore starts with an empty cookie state.
     */
    private static HttpClient client = null;
    /**
     * Base URL that every endpoint path is appended to by plain concatenation, e.g. address +
     * "account/login.do". It must end with a slash. Methods read it each time they build a
     * request, so setAddress affects only requests built after the change.
     */
    public static String address = "https://watch-server.example/";
    /**
     * Base for the geocoding lookup in getAddress(double, double, String), kept apart from the
     * watch server base in address.
     */
    static String googleAddress = "http://maps.googleapis.com/";

    /**
     * Avatar directory on external storage, resolved once when the class loads. getGuardianIcon
     * writes g<guardianId>.jpg here, and both avatar uploads read temp.jpg from it. The directory
     * has to exist before those calls: FileOutputStream and FilePart throw on a missing path, and
     * the method's catch block swallows that failure.
     */
    private static final String ICON_PATH = Environment.getExternalStorageDirectory() + "/tbit_watch/icon/";

    public static String getAddress() {
        return address;
    }

    /**
     * Later requests use the new base, and no separator is added, so the value must end in "/".
     * The shared client and its cookie state are left as they are; call reSetClient as well to
     * start with no cookies.
     */
    public static void setAddress(String add) {
        address = add;
    }

    /**
     * Lazily builds the shared client. It uses a MultiThreadedHttpConnectionManager, so requests
     * from several threads can run on the one instance, UTF-8 as the content charset for form
     * bodies, and 20000 ms (20 s) for both the connect and the socket read timeout. Later calls
     * return the same instance until reSetClient clears it.
     */
    public static HttpClient getClient() {
        if (client == null) {
            client = new HttpClient(new MultiThreadedHttpConnectionManager());
            client.getParams().setContentCharset("UTF-8");
            client.getHttpConnectionManager().getParams().setConnectionTimeout(20000);
            client.getHttpConnectionManager().getParams().setSoTimeout(20000);
            // The User-Agent carries the device and app build, e.g. "... phone=<Build.MODEL>
            // version=android <release> softVersion=V<app_version>". getString reads a resource
            // through SBApplication.getInstance(), so the first getClient call must come after the
            // application object exists.
            client.getParams().setParameter(HttpMethodParams.USER_AGENT,
                    "Jakarta Commons-HttpClient/3.1 " + "phone=" + Build.MODEL + " version=android " + Build.VERSION.RELEASE + " softVersion=V" + SBApplication.getInstance().getString(R.string.app_version));
        }
        return client;
    }

    /**
     * Drops the shared client, so the next getClient builds a fresh one with an empty cookie
     * state. A request already running keeps the instance it fetched earlier.
     */
    public static void reSetClient() {
        client = null;
    }

    // 登录操作
    public static SResponse login(String name, String password, String lang) {
        // The Rx/Tx counters are handed to beforeHttpOperation and afterHttpOperation, whose
        // bodies are empty. Longs pass by value, so the hooks could not change these locals
        // anyway. The same pattern recurs in many methods below.
        long startRxBytes = 0;
        long startTxBytex = 0;
        beforeHttpOperation(startRxBytes, startTxBytex);
        HttpClient client = getClient();
        System.out.println("login : " + client);
        System.out.println("client : " + client.getState().getCookies());
        PostMethod post = null;
        SResponse respense = new SResponse();
        try {
            // Login form: type and timeZone are fixed at "2" and "8", while name, password and
            // lang are passed through. Cookies the server sets on this reply stay in the shared
            // client and go out with every later request to the same server.
            post = new PostMethod(address + "account/login.do");

            NameValuePair p_type = new NameValuePair("type", "2");
            NameValuePair p_name = new NameValuePair("name", name);
            NameValuePair p_password = new NameValuePair("password", password);
            NameValuePair p_timeZone = new NameValuePair("timeZone", "8");
            NameValuePair p_lang = new NameValuePair("lang", lang);
            NameValuePair[] param = {p_type, p_name, p_password, p_timeZone, p_lang};
            post.setRequestBody(param);
            // executeMethod returns the HTTP status, which is ignored. Only the JSON ret decides
            // the outcome, so a body that is not JSON makes parseObject throw and ends in the
            // catch block. Most methods below rely on the same rule.
            client.executeMethod(post);
            afterHttpOperation(startRxBytes, startTxBytex, " : login ： 登录   : ");
            String res = post.getResponseBodyAsString();
            System.out.println("http:login/" + res);
            int code = JSON.parseObject(res).getIntValue("ret");
            System.out.println("code : " + code);
            // On ret equal to SBProtocol.OK the code becomes OK. Otherwise it becomes FAIL and the
            // server's msg is attached.
            if (code == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(res).getString("msg"));
            }
            // This overwrites the code chosen above with the raw ret, so a failed login reports
            // the server's own number next to msg rather than SBProtocol.FAIL. Unlike most calls,
            // a failure here is not passed to isReLogin, which itself calls login when msg is
            // "-1".
            respense.setCode(JSON.parseObject(res).getIntValue("ret"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // releaseConnection hands the connection back to the manager. Running it in finally
            // covers a failed request or parse as well as the normal path.
            post.releaseConnection();
        }
        return respense;
    }

    // 退出登录，并按设置停止推送服务或放缓推送心跳
    public static SResponse exit() {
        long startRxBytes = 0;
        long startTxBytex = 0;
        beforeHttpOperation(startRxBytes, startTxBytex);
        HttpClient client = getClient();
        PostMethod post = null;
        SResponse respense = new SResponse();
        // Push handling runs before the request and does not depend on its result. With needPush
        // false the push service is stopped. Otherwise the service keeps running with its
        // heartbeat interval set to 60.
        SBApplication application = SBApplication.getInstance();
        if (!application.needPush) {
            PushManager.getInstance().stopService(application.getApplicationContext());
        } else {
            PushManager.getInstance().setHeartbeatInterval(application.getApplicationContext(), 60);
        }
        try {
            post = new PostMethod(address + "account/exit.do");
            client.executeMethod(post);
            afterHttpOperation(startRxBytes, startTxBytex, " : exit ： 退出   : ");
            String res = post.getResponseBodyAsString();
            System.out.println("http:exit/" + res);
            // Reached only when the request and the body read succeed; an exception skips this
            // flag change. The returned SResponse gets no code in this method, whatever the server
            // answers.
            Login_Activity.isNeedCheck = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            post.releaseConnection();
        }
        return respense;
    }

    /**
     * Fetches one watch record and parses data into a Wristband. When msg is "-101", isReLogin
     * returns null and this method returns that null.
     */
    public static SResponse getWristbandById(Integer wristbandId) {
        long startRxBytes = 0;
        long startTxBytex = 0;
        beforeHttpOperation(startRxBytes, startTxBytex);
        HttpClient client = getClient();
        PostMethod post = null;
        SResponse respense = new SResponse();
        try {
            post = new PostMethod(address + "wristband/getById.do");
            NameValuePair p_wristbandId = new NameValuePair("wristbandId", String.valueOf(wristbandId));
            NameValuePair[] param = {p_wristbandId};
            post.setRequestBody(param);

            client.executeMethod(post);
            afterHttpOperation(startRxBytes, startTxBytex, " : getWristbandById ： 获取手表信息   : ");
            String res = post.getResponseBodyAsString();
            System.out.println("http:wristbandInfo/" + res);
            int code = JSON.parseObject(res).getIntValue("ret");
            if (code == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
                // data is read back as text and parsed again into the bean. A missing data key
                // yields null, and parsing null gives null, so the result can be null even when
                // the code is OK.
                Wristband wristband = JSON.parseObject(JSON.parseObject(res).getString("data"), Wristband.class);
                respense.setResult(wristband);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(res).getString("msg"));
                // From here the response becomes null (msg "-101") or a fresh CON_FAIL response
                // (msg "-1"). Callers must check for null before reading it.
                respense = isReLogin(respense.getMsg(), respense);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            post.releaseConnection();
        }
        return respense;
    }

    /**
     * 监护人修改手表信息
     */
    public static SResponse editWristbandByGuardian(Integer wristbandId, String simNO, String nickname) {
        long startRxBytes = 0;
        long startTxBytex = 0;
        beforeHttpOperation(startRxBytes, startTxBytex);
        HttpClient client = getClient();
        PostMethod post = null;
        SResponse respense = new SResponse();
        try {
            // Sends the watch id with the new SIM number and nickname. Only ret and msg are read
            // from the reply, never data.
            post = new PostMethod(address + "wristband/guardianEdit.do");
            NameValuePair p_wristbandId = new NameValuePair("wristbandId", String.valueOf(wristbandId));
            NameValuePair p_simNO = new NameValuePair("simNO", simNO);
            NameValuePair p_nickname = new NameValuePair("nickname", nickname);
            NameValuePair[] param = {p_wristbandId, p_simNO, p_nickname};
            post.setRequestBody(param);

            client.executeMethod(post);
            afterHttpOperation(startRxBytes, startTxBytex, " : editWristbandByGuardian : 监护人编辑手表    : ");
            String res = post.getResponseBodyAsString();
            int code = JSON.parseObject(res).getIntValue("ret");
            if (code == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(res).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            post.releaseConnection();
        }
        return respense;
    }

    /**
     * 获取监护人信息
     */
    public static SResponse getGuardian() {
        long startRxBytes = 0;
        long startTxBytex = 0;
        beforeHttpOperation(startRxBytes, startTxBytex);
        HttpClient client = getClient();
        PostMethod post = null;
        SResponse respense = new SResponse();
        try {
            // No form fields are sent. The only thing tying this request to an account is the
            // shared client's cookie state, so login must have run on the same client.
            post = new PostMethod(address + "guardian/get.do");

            client.executeMethod(post);
            afterHttpOperation(startRxBytes, startTxBytex, " : getGuardian : 获取监护人信息    : ");
            String res = post.getResponseBodyAsString();
            System.out.println("http:getGuardian/" + res);
            int code = JSON.parseObject(res).getIntValue("ret");
            if (code == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
                Guardian guardian = JSON.parseObject(JSON.parseObject(res).getString("data"), Guardian.class);
                respense.setResult(guardian);
            } else {
                respense.setCode(SBProtocol.FAIL);
                // Failure sets FAIL and msg but skips isReLogin, so "-101" or "-1" comes back here
                // as a plain FAIL with that msg.
                respense.setMsg(JSON.parseObject(res).getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            post.releaseConnection();
        }
        return respense;
    }

    /**
     * 下载监护人头像并保存到本地；始终返回 null
     */
    public static SResponse getGuardianIcon(String guardianId) {
        System.out.println("获取头像");
        long startRxBytes = 0;
        long startTxBytex = 0;
        beforeHttpOperation(startRxBytes, startTxBytex);
        HttpClient client = getClient();
        GetMethod get = null;
        SResponse respense = new SResponse();
        try {
            // The avatar comes back as the raw body, not JSON, so the HTTP status is the only
            // success signal.
            get = new GetMethod(address + "guardian/getAvatar.do");
            int st = client.executeMethod(get);
            System.out.println("11");
            client.executeMethod(get);
            System.out.println("aa : " + get.getResponseHeader("Content-Type"));
            System.out.println("bb : " + get.getResponseHeaders());
            for (Header h : get.getResponseHeaders()) {
                System.out.println("cc : " + h);
            }
            afterHttpOperation(startRxBytes, startTxBytex, " : getGuardianIcon : 获取监护人头像    : ");
            InputStream in = get.getResponseBodyAsStream();
            // The file is written only for HTTP 200; any other status gives FAIL and leaves the
            // file alone. The name joins guardianId directly, e.g. guardianId "15" gives g15.jpg
            // under ICON_PATH, which replaces any earlier copy.
            if (st == 200) {
                FileOutputStream out = new FileOutputStream(new File(ICON_PATH + "g" + guardianId + ".jpg"));
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                in.close();
                out.close();
                respense.setCode(SBProtocol.OK);
            } else {
                respense.setCode(SBProtocol.FAIL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            get.releaseConnection();
            System.out.println("获取头像结束");
        }
        return null;
    }

    /**
     * Asks for the avatars changed since lastUpdateTime, sent as the caller formats it, and parses
     * data into an IconList. Failures skip isReLogin.
     */
    public static SResponse getIconUpdate(String time) {
        System.out.println("获取头像更新 : " + time);
        long startRxBytes = 0;
        long startTxBytex = 0;
        beforeHttpOperation(startRxBytes, startTxBytex);
        HttpClient client = getClient();
        PostMethod post = null;
        SResponse respense = new SResponse();
        try {
            post = new PostMethod(address + "avatar/getUpdateAvatar.do");
            NameValuePair p_time = new NameValuePair("lastUpdateTime", time);
            NameValuePair[] param = {p_time};
            post.setRequestBody(param);

            client.executeMethod(post);
            String res = post.getResponseBodyAsString();
            System.out.println("http:iconUpdate/" + res);
            printMessage(res);
            int code = JSON.parseObject(res).getIntValue("ret");
            if (code == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
                IconList iconList = JSON.parseObject(JSON.parseObject(res).getString("data"), IconList.class);
                respense.setResult(iconList);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(res).getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            post.releaseConnection();
            System.out.println("获取头像结束");
        }
        return respense;
    }

    public static SResponse setGuardianIcon() {
        long startRxBytes = 0;
        long startTxBytex = 0;
        beforeHttpOperation(startRxBytes, startTxBytex);
        HttpClient client = getClient();
        PostMethod post = null;
        SResponse respense = new SResponse();
        try {
            post = new PostMethod(address + "guardian/setAvatar.do");

            // The caller must have written ICON_PATH/temp.jpg before this call. The part is named
            // after the file itself, "temp.jpg", and no other field is sent.
            File file = new File(ICON_PATH + "temp.jpg");
            Part[] parts = {
                    new FilePart(file.getName(), file)
            };
            // The entity takes the method's params for its charset and produces the multipart
            // Content-Type with a boundary of its own.
            post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

            client.executeMethod(post);
            afterHttpOperation(startRxBytes, startTxBytex, " : setGuardianIcon : 上传监护人头像   : ");
            String res = post.getResponseBodyAsString();
            System.out.println("http:setGuardianIcon/" + res);
            int code = JSON.parseObject(res).getIntValue("ret");
            if (code == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(res).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            post.releaseConnection();
        }
        return respense;
    }

	//手表.............................................................................................
	
	//设置手表头像
	public static SResponse setWatchIcon(final String watchID){
		long before=0;
		long after=0;
		beforeHttpOperation(before, after);
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			// Same temp.jpg upload as setGuardianIcon, plus a wristbandId text part naming the
			// watch. Both uploads read one shared path, so the caller prepares the file right
			// before each of them.
			h = new PostMethod(address+"wristband/setAvatar.do");
			Part[] parts = null;
			File file = new File(ICON_PATH + "temp.jpg");
			parts = new Part[] { new FilePart(file.getName(), file),
					new StringPart("wristbandId", watchID)};
			h.setRequestEntity(new MultipartRequestEntity(parts, h.getParams()));
			client.executeMethod(h);	
			afterHttpOperation(before, after,  " : setWatchIcon : 上传手表头像   : ");	
			String rp = h.getResponseBodyAsString();
			System.out.println("http:setGuardianIcon/"+rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				// Early return on success. The finally block still releases the connection before
				// the method exits.
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			respense = isReLogin(respense.getMsg(), respense);
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//WiFi定位功能.....................................................................................
	
	public static SResponse collect(String cellid,String lon,String lat,String deviant,String wifis){
		// Posts a cell id, a longitude/latitude pair, a deviant value and a wifis string to
		// wifi/upload.do, all as given. This method has no traffic hooks and no isReLogin step.
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			h = new PostMethod(address+"wifi/upload.do");
			NameValuePair par1 = new NameValuePair("cellId", cellid);
			NameValuePair par2 = new NameValuePair("lon", lon);
			NameValuePair par3 = new NameValuePair("lat", lat);
			NameValuePair par4 = new NameValuePair("deviant", deviant);
			NameValuePair par5 = new NameValuePair("wifis", wifis);
			// The array order is cellId, lat, lon, deviant, wifis. Each value is a named form
			// field, so the order only fixes where it sits in the encoded body.
			h.setRequestBody(new NameValuePair[] { par1, par3, par2, par4, par5});
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			System.out.println("http:collect/"+rp);
			printMessage(rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
    //注册.............................................................................................
	//注册
	public static SResponse register(Guardian g,final String authCode){
		// Creates an account from the Guardian's phone and password, which are the only bean
		// fields read, plus the authCode the user received after getAuthCode.
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			h = new PostMethod(address+"guardian/register.do");
			NameValuePair newNumPr = new NameValuePair("phone", g.getPhone());
			NameValuePair newPwdPr = new NameValuePair("password", g.getPassword());
			NameValuePair authCodePr = new NameValuePair("authCode", authCode);
			h.setRequestBody(new NameValuePair[] { newNumPr, newPwdPr,authCodePr });
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			printMessage(rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			// Registration failures skip isReLogin and return FAIL with the server msg.
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//海外注册
	public static SResponse foreignRegister(Guardian guardian,final String authCode){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			// Abroad variant of register. It also sends the Guardian's email and posts to
			// guardian/abroadRegister.do.
			h = new PostMethod(address+"guardian/abroadRegister.do");
			NameValuePair newNumPr = new NameValuePair("phone", guardian.getPhone());
			NameValuePair newPwdPr = new NameValuePair("password", guardian.getPassword());
			NameValuePair emailPr = new NameValuePair("email", guardian.getEmail());
			NameValuePair authCodePr = new NameValuePair("authCode", authCode);
			h.setRequestBody(new NameValuePair[] { newNumPr, newPwdPr,emailPr ,authCodePr });
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			System.out.println("http:foreignRegister/"+rp);
			printMessage(rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//邮箱找回密码
	public static SResponse foreignForgot(final String email){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			// Starts password recovery for an email address. The reply carries only ret and msg.
			h = new PostMethod(address+"email/findPassword.do");
			NameValuePair par1 = new NameValuePair("email", email);
			h.setRequestBody(new NameValuePair[] { par1});
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			printMessage(rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//验证重置密码手机号和验证码合法性
	public static SResponse verify_forgotPsw(final String phone,final String authCode){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			// Checks phone and code together after getAuthCode_forgotPsw. submit_forgotPsw sends
			// no phone, so this call has to succeed on the same shared client first.
			h = new PostMethod(address+"findPsw/authPhone.do");
			NameValuePair phoneCode = new NameValuePair("phone", phone);
			NameValuePair authCodePr = new NameValuePair("authCode", authCode);
			h.setRequestBody(new NameValuePair[] { phoneCode, authCodePr});
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			printMessage(rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//提交新密码
	public static SResponse submit_forgotPsw(final String password){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			// Only the new password is posted. The account can be identified only through the
			// cookie state left by verify_forgotPsw, so a reSetClient call between the two steps
			// breaks the flow.
			h = new PostMethod(address+"findPsw/editPsw.do");
			NameValuePair par1 = new NameValuePair("password", password);
			h.setRequestBody(new NameValuePair[] { par1});
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			printMessage(rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//获取重置密码验证码
	public static SResponse getAuthCode_forgotPsw(final String phone){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			// Requests a reset code for the phone from sms/findPswAuthCode.do. getAuthCode uses a
			// different endpoint for registration codes.
			h = new PostMethod(address+"sms/findPswAuthCode.do");
			NameValuePair phonePr = new NameValuePair("phone", phone);
			h.setRequestBody(new NameValuePair[] { phonePr });
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			System.out.println("http:findPssword/"+rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//获取注册验证码
	public static SResponse getAuthCode(final String phone){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			// Requests a registration code for the phone. checkAuthCode later posts only the code,
			// so both calls must use the same shared client.
			h = new PostMethod(address+"sms/sendAuthCode.do");
			NameValuePair phonePr = new NameValuePair("phone", phone);
			h.setRequestBody(new NameValuePair[] { phonePr });
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//监测输入的注册验证码是否合法
	public static SResponse checkAuthCode(final String authCode){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			// Posts only the entered code, with no phone; the pairing with the phone rests on the
			// cookie state from getAuthCode.
			h = new PostMethod(address+"sms/checkRegisterAuthCode.do");
			NameValuePair authCodePr = new NameValuePair("authCode", authCode);
			h.setRequestBody(new NameValuePair[] { authCodePr });
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	//从服务器获取图片验证码
		public static SResponse getVerificationImg(final String fileName){
			long before=0;
			long after =0;
			beforeHttpOperation(before, after);
			HttpClient client = getClient();
			GetMethod h = null;
			SResponse respense = new SResponse();
			try{
				// Saves the raw body of util/getAuthImg.do to fileName when the status is HTTP_OK,
				// replacing any existing file. Any other status gives FAIL and does not create the
				// file.
				h = new GetMethod(address+"util/getAuthImg.do");
				int statusCode = client.executeMethod(h);
				afterHttpOperation(before, after, " : getVerificationImage : 获取图片验证码    : ");
				InputStream in = h.getResponseBodyAsStream();
				if(statusCode == HttpStatus.SC_OK){
					FileOutputStream out = new FileOutputStream(new File(fileName));  
					byte[] b = new byte[1024];
					int len=-1;
					// Copies in 1024-byte chunks until read reports end of stream with -1.
					while((len = in.read(b))!=-1){
						out.write(b, 0, len);
					}
					in.close();
					out.close();
					respense.setCode(SBProtocol.OK);
					return respense;
				}
				respense.setCode(SBProtocol.FAIL);
				return respense;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				h.releaseConnection();
			}
			return respense;
		}

	public static SResponse editGuardian(Guardian guardian){  
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			postMethod = new PostMethod(address+"guardian/edit.do");
			// Every editable Guardian field goes out in one form: id, phone, password, name, email
			// and address. guardianId is joined with "", so a null id is sent as the text "null".
			NameValuePair guardianIdNVP = new NameValuePair("guardianId", guardian.getGuardianId()+"");
			NameValuePair phoneNVP = new NameValuePair("phone", guardian.getPhone());
			NameValuePair passwordNVP = new NameValuePair("password", guardian.getPassword());
			NameValuePair nameNVP = new NameValuePair("name", guardian.getName());
			NameValuePair emailNVP = new NameValuePair("email", guardian.getEmail());
			NameValuePair addressNVP = new NameValuePair("address", guardian.getAddress());
			postMethod.setRequestBody(new NameValuePair[]{guardianIdNVP,phoneNVP,passwordNVP,nameNVP,emailNVP,addressNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:editGuardian/"+resultString);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//修改成功
				respense.setCode(SBProtocol.OK);
			}else{//修改失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				// isReLogin can turn the response into null or into a CON_FAIL response here, as
				// in getWristbandById.
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	/**
	 * 根据手表ID查询绑定表信息
	 * @param wristbandId
	 * @return
	 */
	public static SResponse getByWristbandId(Integer wristbandId){
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			// Lists the bindings of one watch. data is parsed as an array of Bound, so the result
			// is a List<Bound>.
			postMethod = new PostMethod(address+"bound/getByWristbandId.do");
			NameValuePair wristbandIdNVP = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			postMethod.setRequestBody(new NameValuePair[]{wristbandIdNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:boundInfo:"+resultString);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
				// parseArray on a missing data field returns null, so an OK response can carry a
				// null list.
				List<Bound> boundList = JSON.parseArray(JSON.parseObject(resultString).getString("data"), Bound.class);
				respense.setResult(boundList);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	/**
	 * 根据监护人ID查询绑定表信息
	 * @param guardianId
	 * @return
	 */
	public static SResponse getByGuardianIds(Integer guardianId){
		long startRxBytes = 0;
		long startTxBytex =0;
		beforeHttpOperation(startRxBytes, startTxBytex);
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			// Same Bound list as getByWristbandId, keyed by guardianId instead. String.valueOf on
			// a null Integer sends "null".
			postMethod = new PostMethod(address+"bound/getByGuardianId.do");
			NameValuePair guardianIdNVP = new NameValuePair("guardianId", String.valueOf(guardianId));
			postMethod.setRequestBody(new NameValuePair[]{guardianIdNVP});
			client.executeMethod(postMethod);  
			afterHttpOperation(startRxBytes, startTxBytex," : getByGuardianId : 根据监护人Id获取绑定关系    : ");
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:getBoundByGuardianId/"+resultString+"   == "+guardianId);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
				List<Bound> boundList = JSON.parseArray(JSON.parseObject(resultString).getString("data"), Bound.class);
				respense.setResult(boundList);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	/**
	 * 根据监护人ID查询绑定表的手表ID
	 * @return
	 */
	public static SResponse getByGuardianIdAndOther(){
		long startRxBytes = 0;
		long startTxBytex =0;
		beforeHttpOperation(startRxBytes, startTxBytex);
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			// No id is posted; the request relies only on the session cookies. data is parsed into
			// Bound objects like the two lookups above.
			postMethod = new PostMethod(address+"bound/getBoundWristbandByGuardianId.do");
			client.executeMethod(postMethod); 
			afterHttpOperation(startRxBytes, startTxBytex," : getByGuardianId : 根据监护人Id获取绑定关系及其他数据    : ");
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:getBoundByGuardianId/"+resultString);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
				List<Bound> boundList = JSON.parseArray(JSON.parseObject(resultString).getString("data"), Bound.class);
				respense.setResult(boundList);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	
	/**
	 * 添加手表
	 * @param machineNO
	 * @param wristbandRemark
	 * @param guardianRemark
	 * @return
	 */
	public static SResponse addMain(String machineNO,String wristbandRemark,String guardianRemark){
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			// Binds a watch by its machine number with a remark for each side of the binding. Only
			// ret and msg are read.
			postMethod = new PostMethod(address+"bound/addMain.do");
			NameValuePair machineNONVP = new NameValuePair("machineNO", machineNO);
			NameValuePair wristbandRemarkNVP = new NameValuePair("wristbandRemark", wristbandRemark);
			NameValuePair guardianRemarkNVP = new NameValuePair("guardianRemark", guardianRemark);
			postMethod.setRequestBody(new NameValuePair[]{machineNONVP,wristbandRemarkNVP,guardianRemarkNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:addMain/"+resultString);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	/**
	 * 添加附属账号
	 * @param machineId
	 * @param phone
	 * @param wristbandRemark
	 * @param guardianRemark
	 * @return
	 */
	public static SResponse addAssistant(Integer machineId,String phone,String wristbandRemark,String guardianRemark){
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			postMethod = new PostMethod(address+"bound/addAssistant.do");
			// The parameter named machineId is posted as wristbandId, so it takes the watch id,
			// not a machine number. phone and both remarks are posted as given.
			NameValuePair machineIdNVP = new NameValuePair("wristbandId", String.valueOf(machineId));
			NameValuePair phoneNVP = new NameValuePair("phone", phone);
			NameValuePair wristbandRemarkNVP = new NameValuePair("wristbandRemark", wristbandRemark);
			NameValuePair guardianRemarkNVP = new NameValuePair("guardianRemark", guardianRemark);
			postMethod.setRequestBody(new NameValuePair[]{machineIdNVP,phoneNVP,wristbandRemarkNVP,guardianRemarkNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	/**
	 * 解绑
	 * @param wristbandId
	 * @param guardianId
	 * @return
	 */
	public static SResponse removeBound(Integer wristbandId,Integer guardianId){
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			// Posts both ids to bound/remove.do. Only ret and msg are read.
			postMethod = new PostMethod(address+"bound/remove.do");
			NameValuePair wristbandIdNVP = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair guardianIdNVP = new NameValuePair("guardianId", String.valueOf(guardianId));
			postMethod.setRequestBody(new NameValuePair[]{wristbandIdNVP,guardianIdNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:unbound/"+resultString);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	/**
	 * 修改昵称
	 * @param wristId
	 * @param wristbandRemark
	 * @param guardianRemark
	 * @return
	 */
	public static SResponse modifyBound(Integer wristId,String wristbandRemark,String guardianRemark){
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			postMethod = new PostMethod(address+"bound/modify.do");
			// wristId is posted as wristbandId, next to the two remark texts.
			NameValuePair wristIdNVP = new NameValuePair("wristbandId", String.valueOf(wristId));
			NameValuePair wristbandRemarkNVP = new NameValuePair("wristbandRemark", wristbandRemark);
			NameValuePair guardianRemarkNVP = new NameValuePair("guardianRemark", guardianRemark);
			postMethod.setRequestBody(new NameValuePair[]{wristIdNVP,wristbandRemarkNVP,guardianRemarkNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:modifyBound/"+resultString);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	/**
	 * 转盟
	 * @param wristbandId
	 * @param guardianId
	 * @return
	 */
	public static SResponse tranMain(Integer wristbandId,Integer guardianId){
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			// Same bound/modify.do endpoint as modifyBound, but with guardianId instead of the
			// remark fields. The request differs from modifyBound only in the fields it carries.
			postMethod = new PostMethod(address+"bound/modify.do");
			NameValuePair wristbandIdNVP = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair guardianIdNVP = new NameValuePair("guardianId", String.valueOf(guardianId));
			postMethod.setRequestBody(new NameValuePair[]{wristbandIdNVP,guardianIdNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}

	/**
	 * 获取电子围栏
	 */
	public static SResponse getGeoByWristbandId(Integer wristbandId){
		HttpClient client = getClient();
		// The StringBuilder gives the same URL as address + path. data comes back as a raw JSON
		// string for the caller to parse.
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("geo/getByWristbandId.do");
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(url.toString());
			NameValuePair wbi = new NameValuePair("wristbandId",String.valueOf(wristbandId));
			postMethod.setRequestBody(new NameValuePair[]{wbi});
			client.executeMethod(postMethod);
			String responseBody = postMethod.getResponseBodyAsString();
			System.out.println("http:getGeo/"+responseBody);
			int ret = JSON.parseObject(responseBody).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(responseBody).getString("data");
				respense.setResult(data);			
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(responseBody).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	
	/**
	 * 添加电子围栏
	 */
	public static SResponse addGeo(Geo g){
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("geo/add.do");
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(url.toString());
			NameValuePair wristbandId = new NameValuePair("wristbandId",String.valueOf(g.getWristbandId()));
			// type is always "0". The other values come from the Geo: inWarn, outWarn and deviant
			// are turned into text by String.valueOf, and points is sent as the string the Geo
			// already holds.
			NameValuePair type = new NameValuePair("type","0");
			NameValuePair name = new NameValuePair("name",g.getName());
			NameValuePair inWarn = new NameValuePair("inWarn",String.valueOf(g.getInWarn()));
			NameValuePair outWarn = new NameValuePair("outWarn",String.valueOf(g.getOutWarn()));
			NameValuePair deviant = new NameValuePair("deviant",String.valueOf(g.getDeviant()));
			NameValuePair points = new NameValuePair("points",g.getPoints());
			postMethod.setRequestBody(new NameValuePair[]{wristbandId,type,name,inWarn,outWarn,deviant,points});
			client.executeMethod(postMethod);
			String responseBody = postMethod.getResponseBodyAsString();
			System.out.println("http:addGeo/"+responseBody);
			int ret = JSON.parseObject(responseBody).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(responseBody).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	/**
	 * 修改电子围栏
	 */
	public static SResponse editGeo(Geo g){
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("geo/edit.do");
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(url.toString());
			// Same form as addGeo plus geoId, which selects the fence being edited; type is again
			// fixed at "0".
			NameValuePair geoId = new NameValuePair("geoId",String.valueOf(g.getGeoId()));
			NameValuePair wristbandId = new NameValuePair("wristbandId",String.valueOf(g.getWristbandId()));
			NameValuePair type = new NameValuePair("type","0");
			NameValuePair name = new NameValuePair("name",g.getName());
			NameValuePair inWarn = new NameValuePair("inWarn",String.valueOf(g.getInWarn()));
			NameValuePair outWarn = new NameValuePair("outWarn",String.valueOf(g.getOutWarn()));
			NameValuePair deviant = new NameValuePair("deviant",String.valueOf(g.getDeviant()));
			NameValuePair points = new NameValuePair("points",g.getPoints());
			postMethod.setRequestBody(new NameValuePair[]{geoId,wristbandId,type,name,inWarn,outWarn,deviant,points});
			client.executeMethod(postMethod);
			String responseBody = postMethod.getResponseBodyAsString();
			System.out.println("http:editGeo/"+responseBody);
			int ret = JSON.parseObject(responseBody).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(responseBody).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	/**
	 * 删除电子围栏
	 */
	public static SResponse delGeo(Integer geoId) {
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("geo/del.do");
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(url.toString());
			// Deletes a fence by geoId alone; no watch id is sent.
			NameValuePair geo = new NameValuePair("geoId",String.valueOf(geoId));
			postMethod.setRequestBody(new NameValuePair[]{geo});
			client.executeMethod(postMethod);
			String responseBody = postMethod.getResponseBodyAsString();
			int ret = JSON.parseObject(responseBody).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(responseBody).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			postMethod.releaseConnection();
		}
		return respense;
	}

	/**
	 * 实时定位
	 */
	public static SResponse getrealPosition(List<Integer> wristbandids,Integer mapType){
		long l1 = 0;
		long l2 = 0;
		SBHttpClient.beforeHttpOperation(l1, l2);
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("position/getById.do");
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(url.toString());
			// Many watches in one request. The id list is flattened into a single wristbandIds
			// value by StringUtils.getListString, mapType goes along as text, and data becomes a
			// List<Position>.
			NameValuePair nvp = new NameValuePair("wristbandIds",StringUtils.getListString(wristbandids));
			NameValuePair nvp2 = new NameValuePair("mapType",String.valueOf(mapType));
			postMethod.setRequestBody(new NameValuePair[]{nvp,nvp2});
			client.executeMethod(postMethod);
			SBHttpClient.afterHttpOperation(l1, l2, " : getrealPosition : 获取实时位置  : ");
			String responseBody = postMethod.getResponseBodyAsString();
			Log.v("http","posotion/"+responseBody);
			int ret = JSON.parseObject(responseBody).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(responseBody).getString("data");
				List<Position> positions = JSON.parseArray(data,Position.class);
				respense.setResult(positions);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(responseBody).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	/**
	 * 实时在线状态
	 */
	public static SResponse getrealOnline(List<Integer> wristbandIds){
		long l1 = 0;
		long l2 = 0;
		SBHttpClient.beforeHttpOperation(l1, l2);
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("online/getByWristbandId.do");
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(url.toString());
			// Batch status lookup with the same wristbandIds encoding as getrealPosition. data
			// becomes a List<Online>.
			NameValuePair nvp = new NameValuePair("wristbandIds",StringUtils.getListString(wristbandIds));
			postMethod.setRequestBody(new NameValuePair[]{nvp});
			client.executeMethod(postMethod);
			SBHttpClient.afterHttpOperation(l1, l2, " : getrealOnline : 获取实时状态    : ");
			String responseBody = postMethod.getResponseBodyAsString();
			Log.v("http","online/"+responseBody);
			int ret = JSON.parseObject(responseBody).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(responseBody).getString("data");
				List<Online> onlines = JSON.parseArray(data,Online.class);
				respense.setResult(onlines);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(responseBody).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	
	/**
	 * 实时消息
	 */
	public static SResponse getMessage(){
		long l1 = 0;
		long l2 = 0;
		SBHttpClient.beforeHttpOperation(l1, l2);
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("message/getMessage.do");
		GetMethod getMethod = null;
		SResponse respense = new SResponse();
		try {
			// Plain GET with no parameters. data is parsed into a single Message object, not a
			// list.
			getMethod = new GetMethod(url.toString());
			client.executeMethod(getMethod);
			SBHttpClient.afterHttpOperation(l1, l2, " : getMessage : 获取实时消息    : ");
			String responseBody = getMethod.getResponseBodyAsString();
			Log.v("http","message/"+responseBody);
			int ret = JSON.parseObject(responseBody).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(responseBody).getString("data");
				Message m = JSON.parseObject(data,Message.class);
				respense.setResult(m);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(responseBody).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			getMethod.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse getTeamMessageLimitAlert(String mainGuardianIdString){
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("team/getLimitTeamMessage.do");
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(url.toString());
			// The argument is posted as wristbandIds unchanged, so the caller passes an id string
			// that is already joined. data comes back unparsed.
			NameValuePair wbid = new NameValuePair("wristbandIds",mainGuardianIdString);
			postMethod.setRequestBody(new NameValuePair[]{wbid});
			client.executeMethod(postMethod);
			String responseBody = postMethod.getResponseBodyAsString();
			System.out.println("http:getLimitTeamMessage/"+responseBody);
			int ret = JSON.parseObject(responseBody).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(responseBody).getString("data");
				respense.setResult(data);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(responseBody).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	/**
	 * 查询历史
	 */
	public static SResponse getHistory(Integer wristbandId, Integer mapType, String startTime,String endTime){
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("history/getHistory.do");
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(url.toString());
			// Track of one watch between startTime and endTime, both sent as the caller formats
			// them. data becomes a List<Position>.
			NameValuePair wbid = new NameValuePair("wristbandId",String.valueOf(wristbandId));
			NameValuePair mt = new NameValuePair("mapType",String.valueOf(mapType));
			NameValuePair st = new NameValuePair("startTime",startTime);
			NameValuePair et = new NameValuePair("endTime",endTime);
			postMethod.setRequestBody(new NameValuePair[]{wbid,mt,st,et});
			client.executeMethod(postMethod);
			String responseBody = postMethod.getResponseBodyAsString();
			System.out.println("http:history/"+responseBody);
			int ret = JSON.parseObject(responseBody).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(responseBody).getString("data");
				List<Position> positions = JSON.parseArray(data, Position.class);
				respense.setResult(positions);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(responseBody).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			postMethod.releaseConnection();
		}
		return respense;
	}

	/**
	 * @Title: getLocationdescription
	 * @Description: 根据 经纬度 调用api,得到当前位置描述
	 * @param lon
	 * @param lat
	 * @return SResponse
	 */
	public static SResponse getLocationdescription(double lon, double lat) {

		HttpClient client = getClient();
		GetMethod httpGet = null;
		SResponse sr = new SResponse();
		try {
			// The coordinates enter the query string through Double's text form, e.g. lon 113.5
			// and lat 22.25 give ?longitude=113.5&latitude=22.25. Very small values print in
			// exponent form such as 1.0E-4 and are sent that way.
			httpGet = new GetMethod(address+"map/getLocation.do?longitude=" + lon + "&latitude=" + lat);
			client.executeMethod(httpGet);
			String string = httpGet.getResponseBodyAsString();
			System.out.println("http:locationDescription/" + string);
			int ret = JSON.parseObject(string).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				sr.setCode(SBProtocol.OK);
				String message = JSON.parseObject(string).getString("data");
				// On success the result is the data text itself, with no further parsing.
				sr.setResult(message);
			} else {
				sr.setCode(SBProtocol.FAIL);
				sr.setMsg(JSON.parseObject(string).getString("msg"));
				sr = isReLogin(sr.getMsg(), sr);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			httpGet.releaseConnection();
		}
		return sr;
	}

	/**
	 * @Title: getAddress
	 * @Description: 获取手表当前的位置(通过手表的经纬度调用google地图接口获取相关位置)
	 * @param lng
	 * @param lat
	 * @param language
	 * @return String
	 */
	public static String getAddress(double lng, double lat, String language) {
		HttpClient client = getClient();
		GetMethod httpGet = null;
		// This local address hides the static base URL for the rest of the method, which is why
		// the request is built from googleAddress. Code here that needs the server base must write
		// SBHttpClient.address.
		String address = "";
		try {
			// latlng puts latitude first: lng 121.4 with lat 31.2 gives latlng=31.2,121.4.
			// language is appended without URL encoding.
			String URL = googleAddress + "maps/api/geocode/json?latlng=" + lat + "," + lng + "&language=" + language;
			httpGet = new GetMethod(URL);
			client.executeMethod(httpGet);
			String json = httpGet.getResponseBodyAsString();
			System.out.println(json);
			JSONObject jb = JSON.parseObject(json);
			// Only a status of "OK", compared without regard to case, with a non-empty results
			// array yields text. The first result's formatted_address is used, and every other
			// outcome returns the initial empty string.
			if ("OK".equalsIgnoreCase(jb.getString("status"))) {
				JSONArray array = jb.getJSONArray("results");
				if (array != null && array.size() > 0) {
					JSONObject object = (JSONObject) array.get(0);
					address = object.getString("formatted_address");
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			httpGet.releaseConnection();
		}
		return address;
	}

	// The address, or the given text when none is found.
	public static String getAddress(double lng, double lat, String language, String failText) {
		String address = getAddress(lng, lat, language);
		// The null check also covers a first result with no formatted_address. For example, a
		// lookup with no results and failText "Unknown" returns "Unknown".
		return address == null || address.length() == 0 ? failText : address;
	}

	/**
	 * @Title: getVoiceHistory
	 * @Description: 查看手表的历史语音记录
	 * @param wristbandId
	 * @param startTime
	 * @param endTime
	 * @return SResponse
	 */
	public static SResponse getVoiceHistory(Integer wristbandId, String startTime, String endTime) {
		long bytesIn = 0;
		long bytesOut = 0;
		beforeHttpOperation(bytesIn, bytesOut);
		HttpClient client = getClient();
		PostMethod httpPost = null;
		SResponse sr = new SResponse();
		try {
			// Voice records of one watch in a time window. data becomes a List<VoiceQuery>.
			httpPost = new PostMethod(address+"voice/getVoiceHistory.do");
			NameValuePair pair = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair startTimePair = new NameValuePair("startTime", startTime);
			NameValuePair endTimePair = new NameValuePair("endTime", endTime);
			httpPost.setRequestBody(new NameValuePair[] { pair, startTimePair, endTimePair });
			client.executeMethod(httpPost);
			afterHttpOperation(bytesIn, bytesOut, " : getVoiceHistory : 查询手表历史语音    : ");
			String string = httpPost.getResponseBodyAsString();
			System.out.println("http:voiceHistory/" + string);
			int ret = JSON.parseObject(string).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				sr.setCode(SBProtocol.OK);
				List<VoiceQuery> list = JSON.parseArray(JSON.parseObject(string).getString("data"), VoiceQuery.class);
				sr.setResult(list);
			} else {
				sr.setCode(SBProtocol.FAIL);
				sr.setMsg(JSON.parseObject(string).getString("msg"));
				sr = isReLogin(sr.getMsg(), sr);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			httpPost.releaseConnection();
		}
		return sr;

	}

	/**
	 * @Title: sendVoice_HttpClient
	 * @Description: 手表语音发送 (使用httpclient的方式发送)
	 * @param wristbandId 手表id
	 * @param lenth 语音的长度
	 * @param filePath 语音的位置
	 * @return SResponse
	 */
	public static SResponse sendVoice_HttpClient(Integer wristbandId, Integer lenth, String filePath) {
		long bytesIn = 0;
		long bytesOut = 0;
		beforeHttpOperation(bytesIn, bytesOut);
		HttpClient client = getClient();
		PostMethod httpPost = null;
		SResponse sr = new SResponse();
		try {
			httpPost = new PostMethod(address+"voice/send.do");
			File file = new File(filePath);
			// Three parts: the audio file under its own file name, receiveId holding the watch id,
			// and voiceLength as text. MultipartRequestEntity makes its own boundary, so the
			// BOUNDARY field plays no part here.
			Part[] parts = { new FilePart(file.getName(), file), new StringPart("receiveId", String.valueOf(wristbandId)), new StringPart("voiceLength", String.valueOf(lenth)) };
			httpPost.setRequestEntity(new MultipartRequestEntity(parts, httpPost.getParams()));
			client.executeMethod(httpPost);
			System.out.println("fileName : " + file.getName());
			System.out.println("aa : " + httpPost.getResponseHeader("Content-Type"));
			System.out.println("bb : ");
			// Runs after executeMethod and prints the request headers as sent, including the
			// generated multipart Content-Type.
			for (Header h : httpPost.getRequestHeaders()) {
				System.out.println(h.getName() + " --> " + h.getValue());
			}
			System.out.println("request 1 : " + httpPost.getRequestEntity().getContentType());
			MultipartRequestEntity o1 = (MultipartRequestEntity) httpPost.getRequestEntity();
			System.out.println("request 2 : " + o1.toString());
			afterHttpOperation(bytesIn, bytesOut, " : sendVoice : 上传语音   : ");
			String string = httpPost.getResponseBodyAsString();
			System.out.println("http:sendMsg/" + string);
			int ret = JSON.parseObject(string).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				sr.setCode(SBProtocol.OK);
				// Success packs the two data fields into one "voiceId,sendTime" string; e.g.
				// voiceId 57 gives "57," followed by the send time. A missing data object makes
				// getJSONObject return null and the next call throw.
				String sendTime = JSON.parseObject(string).getJSONObject("data").getString("sendTime");
				String voiceId = JSON.parseObject(string).getJSONObject("data").getString("voiceId");
				sr.setResult(voiceId + "," + sendTime);
				return sr;
			} else {
				sr.setCode(SBProtocol.FAIL);
				sr.setMsg(JSON.parseObject(string).getString("msg"));
				sr = isReLogin(sr.getMsg(), sr);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			httpPost.releaseConnection();
		}
		return sr;

	}

	public static SResponse sendVoice_New(Integer wristbandId, Integer lenth, String filePath) {
		System.out.println("new upload voice");
		long bytesIn = 0;
		long bytesOut = 0;
		beforeHttpOperation(bytesIn, bytesOut);
		SResponse sr = new SResponse();
		try {
			// Posts through HttpURLConnection instead of the shared client. The body is a
			// URL-encoded prefix (receiveId, voiceLength, then the file name used as a key)
			// followed directly by the raw file bytes.
			HttpURLConnection connection = (HttpURLConnection) new URL(address+"voice/send.do").openConnection();
			connection.setDoOutput(true); // 允许输出
			connection.setDoInput(true);
			connection.setRequestMethod("POST"); // Post方式
			connection.setUseCaches(false); // 不使用Cache
			// Only the first cookie of the shared client goes along. Before login the cookie array
			// is empty, so index 0 throws and the method ends in its catch block.
			connection.setRequestProperty("Cookie", getClient().getState().getCookies()[0].toString());

			connection.connect();
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			File voiceFile = new File(filePath);
			String tempStr = "receiveId=" + URLEncoder.encode(wristbandId + "", "UTF-8") + "&" + "voiceLength=" + URLEncoder.encode(lenth + "", "UTF-8") + "&" + voiceFile.getName() + "=";
			dos.writeBytes(tempStr);
			InputStream is = new FileInputStream(voiceFile);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				dos.write(buffer, 0, len);
			}
			is.close();
			dos.flush();
			// getResponseCode completes the request. The body is read one byte at a time, and only
			// for 200, with each byte cast to a char.
			int res = connection.getResponseCode();
			InputStream in = connection.getInputStream();
			StringBuilder sb = new StringBuilder();
			if (res == 200) {
				int ch;
				while ((ch = in.read()) != -1) {
					sb.append((char) ch);
				}
			}
			dos.close();
			connection.disconnect();
			System.out.println("in : " + in.toString());
			System.out.println("sb : " + sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sr;
	}

	/**
	 * @Title: sendVoice
	 * @Description: 发送语音
	 * @param wristbandId
	 * @param lenth
	 * @param voicePath
	 * @param type
	 * @param context
	 * @return SResponse
	 */
	public static SResponse sendVoice(Integer wristbandId, Integer lenth, String voicePath, int type, Context context) {
		Log.i("child_watch", "发送语音，HTTPURLconnection  type:" + type);
		File file = new File(voicePath);
		SResponse sr = new SResponse();
		// A missing file is reported at once with the localized record-failed text, and no request
		// is sent.
		if (!file.exists()) {
			sr.setCode(SBProtocol.FAIL);
			sr.setMsg(context.getResources().getString(R.string.tip_recordFail));
			return sr;
		} else {
			long file_size = 0;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				// available() on a freshly opened FileInputStream gives the file's byte count
				// here. The value only feeds the log line below.
				file_size = fis.available();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("voiceFlie size : "+file_size);
			HttpURLConnection hc = null;
			InputStream is = null;
			ByteArrayOutputStream bos = null;
			StringBuilder sb = null;
			// Text fields in send order: receiveId is the watch id, voiceLength the length and
			// type the caller's type code, each as decimal text.
			List<String[]> strParams = new ArrayList<String[]>();
			strParams.add(new String[] { "receiveId", wristbandId + "" });
			strParams.add(new String[] { "voiceLength", lenth + "" });
			strParams.add(new String[] { "type", type + "" });

			List<String[]> fileParams = new ArrayList<String[]>();
			// One file entry: field name "file", file name "test", content type "amr", and the
			// absolute path to read the bytes from.
			fileParams.add(new String[] { "file", "test", "amr", file.getAbsolutePath() });

			try {
				URL url = new URL(address+"voice/send.do");
				hc = (HttpURLConnection) url.openConnection();
				// 必要的请求header
				hc.setRequestProperty("Cookie", getClient().getState().getCookies()[0].toString());
				// This boundary must equal the BOUNDARY local below, because the body's delimiter
				// lines are "--" + BOUNDARY. Changing one without the other leaves the server
				// unable to split the parts.
				hc.setRequestProperty("Content-Type", "multipart/form-data; boundary=------WebKitFormBoundaryUey8ljRiiZqhZHBu");
				hc.setRequestProperty("Charsert", "UTF-8");
				hc.setDoOutput(true); // 允许输出
				hc.setDoInput(true); // 允许输入
				hc.setUseCaches(false); // 不使用Cache
				hc.setRequestMethod("POST");

				OutputStream dout = hc.getOutputStream();

				String BOUNDARY = "------WebKitFormBoundaryUey8ljRiiZqhZHBu";
				// Layout traced for the three text fields, with B for the boundary: "--B\r\n" is
				// written first. Each field then adds Content-Disposition with its name, a blank
				// line, the value and "\r\n--B\r\n". Every field thus ends with the delimiter that
				// opens the next part, and the last one opens the file part.
				StringBuffer resSB = new StringBuffer("\r\n");
				String endLine = "\r\n--" + BOUNDARY + "--\r\n";

				// 首先对一般的字符串数据进行编码
				if (strParams != null) {
					for (String[] p : strParams) {
						String key = p[0];
						String value = p[1];
						resSB.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n").append("\r\n").append(value).append("\r\n").append("--").append(BOUNDARY).append("\r\n");
					}
				}
				String message = resSB.toString();
				// The opening "--" + BOUNDARY is prepended here because resSB starts with the CRLF
				// that follows it.
				dout.write(("--" + BOUNDARY + message).getBytes("utf-8"));

				// 编码file数据
				resSB = new StringBuffer();
				if (fileParams != null) {
					int index = 0, size = fileParams.size();
					for (index = 0; index < size; index++) {
						String[] p = fileParams.get(index);
						String key = p[0];
						String fileName = p[1];
						String contentType = p[2];
						String filePath = p[3];
						// File part header: Content-Disposition with name and filename, then its
						// Content-Type and the blank line before the raw bytes.
						resSB.append("Content-Disposition: form-data; name=\"").append(key).append("\"; filename=\"").append(fileName).append("\"\r\n").append("Content-Type: ").append(contentType).append("\r\n\r\n");
						dout.write(resSB.toString().getBytes("utf-8"));
						File item = new File(filePath);
						DataInputStream fr = new DataInputStream(new FileInputStream(item));
						byte[] bufferOut = new byte[5 * 1024];
						int bytes = 0;
						while ((bytes = fr.read(bufferOut)) != -1) {
							dout.write(bufferOut, 0, bytes);
						}
						// endLine goes between file entries only. With a single entry this branch
						// never runs, and the final endLine below closes the body.
						if (index < size - 1) {
							dout.write(endLine.getBytes("utf-8"));
						}
						fr.close();
					}
				}
				// endLine "\r\n--B--\r\n" ends the last part and the whole body. Its leading CRLF
				// separates the file bytes from the closing delimiter.
				dout.write(endLine.getBytes("utf-8"));
				dout.close();
				is = hc.getInputStream();
				bos = new ByteArrayOutputStream();
				int ch;
				while ((ch = is.read()) != -1) {
					bos.write(ch);
				}
				// new String uses the platform default charset, which is UTF-8 on Android.
				String response = new String(bos.toByteArray());
				System.out.println("http:uploadVoiceByHUC" + response);
				int ret = JSON.parseObject(response).getIntValue("ret");
				if (ret == SBProtocol.OK) {
					sr.setCode(SBProtocol.OK);
					String sendTime = JSON.parseObject(response).getJSONObject("data").getString("sendTime");
					String voiceId = JSON.parseObject(response).getJSONObject("data").getString("voiceId");
					sr.setResult(voiceId + "," + sendTime);
				} else {
					// sb is filled only on a non-OK ret or an exception. The finally block uses
					// that to decide whether to call SBApplication.isWifi.
					sb = new StringBuilder();
					sb.append(response);
					sr.setCode(SBProtocol.FAIL);
					sr.setMsg(JSON.parseObject(response).getString("msg"));
					sr = isReLogin(sr.getMsg(), sr);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The stack trace is gathered line by line into sb, which also marks the call as
				// failed for the finally block.
				if(sb==null)sb=new StringBuilder();
				StackTraceElement[] stackArray = e.getStackTrace();
				for (int i = 0; i < stackArray.length; i++) {
					StackTraceElement element = stackArray[i];
					sb.append(element.toString() + "\n");
				}
			} finally {
				// Runs for a non-OK ret and for any exception after the file check, never on
				// success.
				if (sb != null) {
					SBApplication.isWifi(context);
				}
				try {
					if(bos!=null)bos.close();
					if(is!=null)is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return sr;
	}

	/**
	 * 下载语音
	 * @param voiceId
	 * @param savePath
	 */
	public static SResponse getVoiceById(Integer voiceId, String savePath) {
		long startRxBytes = 0L;
		long startTxBytes = 0L;
		beforeHttpOperation(startRxBytes, startTxBytes);
		HttpClient client = getClient();
		GetMethod get = null;
		SResponse respense = new SResponse();
		try {
			// The voice id goes into the query string of a GET. The clip is written to savePath
			// only for status 200; other statuses return FAIL without creating the file.
			get = new GetMethod(address + "voice/getById.do?voiceId=" + voiceId);
			int status = client.executeMethod(get);
			afterHttpOperation(startRxBytes, startTxBytes, " : getVoiceById : \u4e0b\u8f7d\u8bed\u97f3    : ");
			System.out.println("http:getVoice/" + status);
			InputStream in = get.getResponseBodyAsStream();
			if (status == 200) {
				FileOutputStream out = new FileOutputStream(new File(savePath));
				byte[] b = new byte[1024];
				int len;
				while ((len = in.read(b)) != -1) {
					out.write(b, 0, len);
				}
				in.close();
				out.close();
				respense.setCode(SBProtocol.OK);
			} else {
				respense.setCode(SBProtocol.FAIL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			get.releaseConnection();
		}
		return respense;
	}

	 /**
	  * data is parsed as an array of Integer and returned as the id list; failures go through
	  * isReLogin.
	  */
	 public static SResponse getUnreadVoiceIds(int wristbandId) {
			HttpClient client = getClient();
			PostMethod post = null;
			String result;
			SResponse respense = new SResponse();
			try {
				post = new PostMethod(address + "message/getNotReadVoiceMessage.do");
				NameValuePair wristbandIdNV = new NameValuePair("wristbandId", String.valueOf(wristbandId));
				post.setRequestBody(new NameValuePair[] {wristbandIdNV });
				client.executeMethod(post);
				result = post.getResponseBodyAsString();
				Log.v("http client", "http:getUnreadVoiceIds/" + result);
				int code = JSON.parseObject(result).getIntValue("ret");
				if (code == SBProtocol.OK) {
					respense.setCode(SBProtocol.OK);
					String voiceIds = JSON.parseObject(result).getString("data");					
					List<Integer> ids = JSON.parseArray(voiceIds, Integer.class);
					respense.setResult(ids);
				} else {
					respense.setCode(SBProtocol.FAIL);
					respense.setMsg(JSON.parseObject(result).getString("msg"));
					respense = isReLogin(respense.getMsg(), respense);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				post.releaseConnection();
			}
			return respense;
		}
	
	/**
	 * 同步 更新
	 */
	public static SResponse getSyncParam(Integer wristbandId, String paramName) {

		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			// Reads one named parameter of a watch. The value comes back as the raw data string,
			// with no conversion.
			post = new PostMethod(address + "param/getSyncParam.do");
			NameValuePair wristbandIdNV = new NameValuePair("wristbandId",
					String.valueOf(wristbandId));
			NameValuePair paramNameNV = new NameValuePair("paramName",paramName);
			
			post.setRequestBody(new NameValuePair[] {wristbandIdNV, paramNameNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			System.out.println("http:getParam-"+ paramName + "/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String paramValue = JSON.parseObject(result).getString("data");
				respense.setResult(paramValue);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
	/**
	 * Several parameters in one call. paramName is posted under the name paramNames, so the caller
	 * passes the names already joined.
	 */
	public static SResponse getBatchSyncParam(Integer wristbandId, String paramName) {

		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "param/getBatchSyncParam.do");
			NameValuePair wristbandIdNV = new NameValuePair("wristbandId",
					String.valueOf(wristbandId));
			NameValuePair paramNameNV = new NameValuePair("paramNames",paramName);
			
			post.setRequestBody(new NameValuePair[] {wristbandIdNV, paramNameNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			System.out.println("http:getParam-"+ paramName + "/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(result).getString("data");
				// The ParamResult array is folded into a key-to-value map, and a repeated key
				// keeps the later value: [{a,1},{a,2}] gives {a=2}. A missing data field makes the
				// array null and the loop throw, ending in the catch with the code already set to
				// OK.
				ParamResult[] paramResult = JSON.parseObject(data, ParamResult[].class);
				HashMap<String,String> map = new HashMap<String,String>();
				for(ParamResult p1:paramResult){
					map.put(p1.getKey(), p1.getValue());
				}
				respense.setResult(map);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
	
	/**
	 * One parameter across several watches. The ids are joined by StringUtils.getListString, and
	 * the reply stays a List<ParamResult> instead of a map, so entries that share a key are all
	 * kept.
	 */
	public static SResponse getSyncParamBatch(List<Integer> wristbandIds,String paramName){
		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "param/getSyncParamBatch.do");
			NameValuePair wristbandIdNV = new NameValuePair("wristbandIds", StringUtils.getListString(wristbandIds));
			NameValuePair paramNameNV = new NameValuePair("paramName",paramName);
			
			post.setRequestBody(new NameValuePair[] {wristbandIdNV, paramNameNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			System.out.println("http:getParam-"+ paramName + "/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(result).getString("data");
				List<ParamResult> params = JSON.parseArray(data, ParamResult.class);
				respense.setResult(params);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
	
	/**
	 * 话费查询
	 * @param wristbandId
	 */
	public static SResponse checkSimFee(Integer wristbandId){
		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "charge/getCharge.do");
			// A single watch id is posted under the plural name wristbandIds.
			NameValuePair wristbandIdNV = new NameValuePair("wristbandIds",
					String.valueOf(wristbandId));
			
			post.setRequestBody(new NameValuePair[] {wristbandIdNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			System.out.println("http:checkSimFee/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(result).getString("data");
				List<ParamResult> pr = JSON.parseArray(data, ParamResult.class);
				// Only the first entry's charge is returned. An empty data array makes get(0)
				// throw after the code is already OK, so the caller then sees OK with no result.
				respense.setResult(pr.get(0).getCharge());
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
	/**
	 * 设置 指定手表参数的值
	 */
	public static SResponse setSyncParam(Integer wristbandId,String paramName,String paramValue) {
		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			// Writes one named parameter. The value is sent as text exactly as given, and the
			// reply carries no data.
			post = new PostMethod(address + "param/setSyncParam.do");
			NameValuePair wristbandIdNV = new NameValuePair("wristbandId",
					String.valueOf(wristbandId));
			NameValuePair paramNameNV = new NameValuePair("paramName",paramName);
			NameValuePair paramValueNV = new NameValuePair("paramValue",paramValue);
			
			post.setRequestBody(new NameValuePair[] {wristbandIdNV, paramNameNV,paramValueNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			System.out.println("http:setParam/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}

	/**
	 * 立即定位
	 * @param wristbandId
	 * @param paramName
	 * @param paramValue
	 */
	public static SResponse getPositionImmediately(Integer wristbandId,String paramName,String paramValue){
		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "param/remote.do");
			NameValuePair wristbandIdNV = new NameValuePair("wristbandId",
					String.valueOf(wristbandId));
			// The argument names do not match the form fields: paramName is posted as controlType
			// and paramValue as paramName. For example, ("x", "y") sends controlType=x and
			// paramName=y.
			NameValuePair paramNameNV = new NameValuePair("controlType",paramName);
			NameValuePair paramValueNV = new NameValuePair("paramName",paramValue);
			
			post.setRequestBody(new NameValuePair[] {wristbandIdNV, paramNameNV,paramValueNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			System.out.println("http:setParam/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
	/**
	 * 创建群组
	 * @param groupName
	 * @param createId
	 * @param groupRemark
	 */
	public static SResponse createGroup(String groupName,int createId,String groupRemark){
		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "team/create.do");
			// Creates a group owned by createId; groupName and groupRemark are posted as teamName
			// and teamRemark.
			NameValuePair createIdNv = new NameValuePair("createId",String.valueOf(createId));
			NameValuePair groupNameNV = new NameValuePair("teamName", groupName);
			NameValuePair groupRemarkNV = new NameValuePair("teamRemark",groupRemark);
			post.setRequestBody(new NameValuePair[] { createIdNv, groupNameNV,groupRemarkNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			Log.v("http client", "create group/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			// The raw ret is stored first, so success leaves it as the code, and any other value
			// is replaced by FAIL with msg. This store-then-override pattern recurs in the group,
			// friend and contact calls below.
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
	
	/**
	 * 编辑群组
	 * @param groupId
	 * @param groupName
	 * @param groupRemark
	 */
	public static SResponse editGroup(int groupId,String groupName,String groupRemark){
		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "team/edit.do");
			// Renames a group and updates its remark; groupId is posted as teamId.
			NameValuePair groupIdNv = new NameValuePair("teamId",String.valueOf(groupId));
			NameValuePair groupNameNV = new NameValuePair("teamName", groupName);
			NameValuePair groupRemarkNV = new NameValuePair("teamRemark",groupRemark);
			post.setRequestBody(new NameValuePair[] { groupIdNv, groupNameNV,groupRemarkNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			Log.v("http client", "edit group/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}

	public static SResponse deleteGroup(int gId){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address+"team/del.do");
			// Deletes the group whose id is posted as teamId; only ret and msg are read.
			NameValuePair parm1 = new NameValuePair("teamId", String.valueOf(gId));
			method.setRequestBody(new NameValuePair[] { parm1});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "delete group/" + retMsg);
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse addFriend(int wristbandId, String phoneNumber, String nick, String friendNick, String message) {
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try {
			method = new PostMethod(address + "friendApply/apply.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", wristbandId+"");
			// Sends a friend request from one watch to the watch with the given number, which is
			// posted as machineNO, along with both nicknames and the request text.
			NameValuePair parm2 = new NameValuePair("machineNO", phoneNumber);
			NameValuePair parm3 = new NameValuePair("nickname", nick);
			NameValuePair parm4 = new NameValuePair("friendNickname", friendNick);
			NameValuePair parm5 = new NameValuePair("sendMsg", message);
			method.setRequestBody(new NameValuePair[] { parm1, parm2, parm3, parm4, parm5 });
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "add friend/" + retMsg);
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			method.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse deleteFriend(int wristbandId, int friendId){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address+"friend/del.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			// friendId is the other watch's id, posted as friendWristbandId.
			NameValuePair parm2 = new NameValuePair("friendWristbandId", String.valueOf(friendId));
			method.setRequestBody(new NameValuePair[] { parm1, parm2});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "delete group/" + retMsg);
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}

	public static SResponse editFriend(int wristbandId, int friendId, String friendRemark, String friendPhone){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address+"friend/update.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			// Updates the nickname and short phone one watch keeps for a friend. Joining friendId
			// with "" gives the same text String.valueOf would for an int.
			NameValuePair parm2 = new NameValuePair("friendWristbandId", friendId + "");
			NameValuePair parm3 = new NameValuePair("friendNickname", friendRemark);
			NameValuePair parm4 = new NameValuePair("friendShortPhone", friendPhone);
			method.setRequestBody(new NameValuePair[] { parm1, parm2, parm3, parm4});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "edit group/" + retMsg);
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse addWristband2Group(int groupId, String wristMobile, String str){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address+"teamApply/invite.do");
			NameValuePair parm1 = new NameValuePair("teamId", String.valueOf(groupId));
			// Invites a watch into a group by its number. String.valueOf returns a String
			// unchanged, except that null becomes "null".
			NameValuePair parm2 = new NameValuePair("machineNO", String.valueOf(wristMobile));
			NameValuePair parm3 = new NameValuePair("teamRemark", str);
			method.setRequestBody(new NameValuePair[] { parm1 , parm2, parm3});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "add wristband to group/" + retMsg);
			
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}

	public static SResponse deleteWristband2Group(int groupId, int wristbandId){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			// Takes a watch out of a group through teamBound/exit.do.
			method = new PostMethod(address+"teamBound/exit.do");
			NameValuePair parm1 = new NameValuePair("teamId", String.valueOf(groupId));
			NameValuePair parm2 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			method.setRequestBody(new NameValuePair[] { parm1 , parm2});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "delete wristband to group/" + retMsg);
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse getGroupByWId(int wristbandId){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address+"team/getTeamByWristbandId.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			method.setRequestBody(new NameValuePair[] { parm1});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "get group/" + retMsg);
			
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				// data is parsed into WristbandGroup objects, one per group the watch belongs to.
				List<WristbandGroup> groups = JSON.parseArray(JSON.parseObject(retMsg).getString("data"),WristbandGroup.class);
				
				respense.setResult(groups);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}

	public static SResponse getGroupDetail(int wristbandId, int groupId){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address+"teamBound/getByTeamIdAndWristbandId.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair parm2 = new NameValuePair("teamId", String.valueOf(groupId));
			method.setRequestBody(new NameValuePair[] { parm1 , parm2});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "teamBound/getByTeamIdAndWristbandId"+retMsg);
			
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				// The binding details of one watch inside one group come back as the raw data
				// string.
				respense.setResult(JSON.parseObject(retMsg).getString("data"));
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse setNickName(int wristbandId, int groupId, String nickName){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address + "teamBound/editWristbandNickname.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair parm2 = new NameValuePair("teamId", groupId +"");
			// The new name is posted as wristbandNick for this watch in this group.
			NameValuePair parm3 = new NameValuePair("wristbandNick", nickName);
			method.setRequestBody(new NameValuePair[] { parm1, parm2, parm3});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "edit group/" + retMsg);
			
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}

	public static SResponse getFriendsByWId(int wId){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address+"friend/getByWristbandId.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wId));
			method.setRequestBody(new NameValuePair[] { parm1});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "get group/" + retMsg);
			
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				// data is parsed into the watch's friend list as WristbandFriend objects.
				List<WristbandFriend> friends = JSON.parseArray(JSON.parseObject(retMsg).getString("data"),WristbandFriend.class);
				
				respense.setResult(friends);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}

	public static SResponse getGroupWristbandList(int groupId)
	{
		HttpClient client = getClient();
		PostMethod method = null;

		SResponse response = new SResponse();
		try
		{
			method = new PostMethod(address + "team/getWristbandByTeamId.do");

			NameValuePair pair = new NameValuePair("teamId", String.valueOf(groupId));
			method.setRequestBody(new NameValuePair[] { pair });

			client.executeMethod(method);

			String result = method.getResponseBodyAsString();

			Log.v("http client", "get group wristband list/" + result);

			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK)
			{
				response.setCode(SBProtocol.OK);
				// Group members are parsed as Wristband objects.
				List<Wristband> wristbands = JSON.parseArray(JSON.parseObject(result).getString("data"), Wristband.class);
				response.setResult(wristbands);
			}
			else
			{
				response.setCode(SBProtocol.FAIL);
				response.setMsg(JSON.parseObject(result).getString("msg"));
				response = isReLogin(response.getMsg(), response);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			method.releaseConnection();
		}

		return response;
	}

	public static SResponse getApplyList()
	{
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse response = new SResponse();
		try
		{
			method = new PostMethod(address + "teamApply/search.do");

			// Filters by type 0 and state 0 and parses the reply into GroupApply objects.
			// getGroupApplyList sends the identical form and differs only in returning data
			// unparsed.
			NameValuePair pair1 = new NameValuePair("type", String.valueOf(0));
			NameValuePair pair2 = new NameValuePair("state", String.valueOf(0));
			method.setRequestBody(new NameValuePair[] { pair1, pair2 });

			client.executeMethod(method);

			String result = method.getResponseBodyAsString();

			Log.v("http client", "get group message list/" + result);

			int code = JSON.parseObject(result).getIntValue("ret");

			if (code == SBProtocol.OK)
			{
				response.setCode(SBProtocol.OK);
				List<GroupApply> groupApplies = JSON.parseArray(JSON.parseObject(result).getString("data"), GroupApply.class);
				response.setResult(groupApplies);
			}
			else
			{
				response.setCode(SBProtocol.FAIL);
				response.setMsg(JSON.parseObject(result).getString("msg"));
				response = isReLogin(response.getMsg(), response);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			method.releaseConnection();
		}
		return response;
	}

	public static SResponse getGroupApplyList()
	{
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse response = new SResponse();
		try
		{
			method = new PostMethod(address + "teamApply/search.do");

			// Same request as getApplyList; the caller receives the raw data string instead of a
			// typed list.
			NameValuePair pair1 = new NameValuePair("type", String.valueOf(0));
			NameValuePair pair2 = new NameValuePair("state", String.valueOf(0));
			method.setRequestBody(new NameValuePair[] { pair1, pair2 });

			client.executeMethod(method);

			String result = method.getResponseBodyAsString();

			Log.v("http client", "get group message list/" + result);

			int code = JSON.parseObject(result).getIntValue("ret");

			if (code == SBProtocol.OK)
			{
				response.setCode(SBProtocol.OK);
				response.setResult(JSON.parseObject(result).getString("data"));
			}
			else
			{
				response.setCode(SBProtocol.FAIL);
				response.setMsg(JSON.parseObject(result).getString("msg"));
				response = isReLogin(response.getMsg(), response);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			method.releaseConnection();
		}
		return response;
	}

	public static SResponse getFriendsApplyList(int wristBand)
	{
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse response = new SResponse();
		try
		{
			method = new PostMethod(address + "friendApply/getByFriendWristbandId.do");

			// Friend requests addressed to this watch, sent as friendWristbandId, with state 0;
			// parsed into FriendsApply objects.
			NameValuePair pair1 = new NameValuePair("friendWristbandId", "" + wristBand);
			NameValuePair pair2 = new NameValuePair("state", String.valueOf(0));
			method.setRequestBody(new NameValuePair[] { pair1, pair2 });

			client.executeMethod(method);

			String result = method.getResponseBodyAsString();

			Log.v("http client", "get group message list/" + result);

			int code = JSON.parseObject(result).getIntValue("ret");

			if (code == SBProtocol.OK)
			{
				response.setCode(SBProtocol.OK);
				List<FriendsApply> friendApplies = JSON.parseArray(JSON.parseObject(result).getString("data"), FriendsApply.class);
				response.setResult(friendApplies);
			}
			else
			{
				response.setCode(SBProtocol.FAIL);
				response.setMsg(JSON.parseObject(result).getString("msg"));
				response = isReLogin(response.getMsg(), response);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			method.releaseConnection();
		}
		return response;
	}

	public static SResponse getAllFriendApplyMessage(String mainGuardedWatches)
	{
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse response = new SResponse();
		try
		{
			method = new PostMethod(address + "friendApply/getApplyMessage.do");

			// The argument goes out as wristbandIds unchanged, so it must already be the joined id
			// string. data comes back raw.
			NameValuePair parm = new NameValuePair("wristbandIds", mainGuardedWatches);
			method.setRequestBody(new NameValuePair[] { parm });

			client.executeMethod(method);

			String result = method.getResponseBodyAsString();

			System.out.println("http:getAllFriendApplyMessage/" + result);

			int code = JSON.parseObject(result).getIntValue("ret");

			if (code == SBProtocol.OK)
			{
				response.setCode(SBProtocol.OK);
				response.setResult(JSON.parseObject(result).getString("data"));
			}
			else
			{
				response.setCode(SBProtocol.FAIL);
				response.setMsg(JSON.parseObject(result).getString("msg"));
				response = isReLogin(response.getMsg(), response);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			method.releaseConnection();
		}
		return response;
	}

	public static SResponse getTeamMsgUsed(int wristbandId, int teamId)
	{
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse response = new SResponse();
		try
		{
			method = new PostMethod(address + "team/getTeamMsgUse.do");

			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair parm2 = new NameValuePair("teamId", String.valueOf(teamId));
			method.setRequestBody(new NameValuePair[] { parm1, parm2 });

			client.executeMethod(method);

			String result = method.getResponseBodyAsString();

			Log.v("http client", "get team id:/" + result);

			int code = JSON.parseObject(result).getIntValue("ret");
			response.setCode(code);
			if (code == SBProtocol.OK)
			{
				// getIntValue yields 0 when data is absent, so a missing count looks the same as a
				// count of zero.
				response.setResult(JSON.parseObject(result).getIntValue("data"));
			}
			else
			{
				response.setCode(SBProtocol.FAIL);
				response.setMsg(JSON.parseObject(result).getString("msg"));
				response = isReLogin(response.getMsg(), response);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			method.releaseConnection();
		}
		return response;
	}

	public static SResponse getActivityMsgCount()
	{
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse response = new SResponse();
		try
		{
			// No form fields. data is kept as a string, and the caller converts it to a number.
			method = new PostMethod(address + "activity/getActivityMsg.do");

			client.executeMethod(method);

			String result = method.getResponseBodyAsString();

			Log.v("http client", "get activity count:/" + result);

			int code = JSON.parseObject(result).getIntValue("ret");
			response.setCode(code);
			if (code == SBProtocol.OK)
			{
				response.setResult(JSON.parseObject(result).getString("data"));
			}
			else
			{
				response.setCode(SBProtocol.FAIL);
				response.setMsg(JSON.parseObject(result).getString("msg"));
				response = isReLogin(response.getMsg(), response);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			method.releaseConnection();
		}
		return response;
	}

	public static SResponse getActivityMsg()
	{
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse response = new SResponse();
		try
		{
			// The activity list is returned as the raw data string.
			method = new PostMethod(address + "activity/getActivity.do");

			client.executeMethod(method);

			String result = method.getResponseBodyAsString();

			Log.v("http client", "get activity msgs:/" + result);

			int code = JSON.parseObject(result).getIntValue("ret");
			response.setCode(code);
			if (code == SBProtocol.OK)
			{
				response.setResult(JSON.parseObject(result).getString("data"));
			}
			else
			{
				response.setCode(SBProtocol.FAIL);
				response.setMsg(JSON.parseObject(result).getString("msg"));
				response = isReLogin(response.getMsg(), response);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			method.releaseConnection();
		}
		return response;
	}

	public static SResponse setActivityRead(int id)
	{
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse response = new SResponse();
		try
		{
			method = new PostMethod(address + "activity/read.do");

			NameValuePair parm = new NameValuePair("activityId", String.valueOf(id));
			method.setRequestBody(new NameValuePair[] { parm });

			client.executeMethod(method);

			String result = method.getResponseBodyAsString();

			Log.v("http client", "set activity_msg read:/" + result);

			int code = JSON.parseObject(result).getIntValue("ret");
			response.setCode(code);
			// Only a ret equal to SBProtocol.FAIL sets msg and goes through isReLogin. Any other
			// non-OK ret stays as the code with no msg.
			if (code == SBProtocol.FAIL)
			{
				response.setCode(SBProtocol.FAIL);
				response.setMsg(JSON.parseObject(result).getString("msg"));
				response = isReLogin(response.getMsg(), response);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			method.releaseConnection();
		}
		return response;
	}

	public static SResponse handleApply(int applyId, int result)
	{
		HttpClient client = getClient();
		PostMethod method = null;

		SResponse response = new SResponse();
		try
		{
			method = new PostMethod(address + "teamApply/handle.do");

			NameValuePair pair1 = new NameValuePair("teamApplyId", String.valueOf(applyId));
			// result is sent as decimal text; what each value means is decided by the server.
			NameValuePair pair2 = new NameValuePair("result", String.valueOf(result));

			method.setRequestBody(new NameValuePair[] { pair1, pair2 });
			client.executeMethod(method);

			String resultStr = method.getResponseBodyAsString();

			Log.v("http client", "delete wristband to group/" + resultStr);

			int code = JSON.parseObject(resultStr).getIntValue("ret");
			response.setCode(code);
			if (code != SBProtocol.OK)
			{
				response.setCode(SBProtocol.FAIL);
				response.setMsg(JSON.parseObject(resultStr).getString("msg"));
				response = isReLogin(response.getMsg(), response);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			method.releaseConnection();
		}

		return response;
	}

	public static SResponse handleFriendApply(int applyId, int result)
	{
		HttpClient client = getClient();
		PostMethod method = null;

		SResponse response = new SResponse();
		try
		{
			method = new PostMethod(address + "friendApply/handle.do");

			// Same shape as handleApply for friend requests, keyed by friendApplyId.
			NameValuePair pair1 = new NameValuePair("friendApplyId", String.valueOf(applyId));
			NameValuePair pair2 = new NameValuePair("result", String.valueOf(result));

			method.setRequestBody(new NameValuePair[] { pair1, pair2 });
			client.executeMethod(method);

			String resultStr = method.getResponseBodyAsString();

			Log.v("http client", "delete wristband to group/" + resultStr);

			int code = JSON.parseObject(resultStr).getIntValue("ret");
			response.setCode(code);
			if (code != SBProtocol.OK)
			{
				response.setCode(SBProtocol.FAIL);
				response.setMsg(JSON.parseObject(resultStr).getString("msg"));
				response = isReLogin(response.getMsg(), response);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			method.releaseConnection();
		}

		return response;
	}

    /**
     * 检查功能使用权限
     * @param functionCode 功能码
     */
    public static SResponse checkFunctionSupport(int wristbandId, int functionCode) {
        HttpClient client = getClient();
        SResponse respense = new SResponse();
        PostMethod method = null;
        try {
        	method = new PostMethod(address + "wristbandFunction/checkFunctionSupport.do");
            NameValuePair receiverAccountPair = new NameValuePair("wristbandId",String.valueOf(wristbandId));
            NameValuePair categoryPair = new NameValuePair("functionCode",String.valueOf(functionCode));
            method.setRequestBody(new NameValuePair[] {receiverAccountPair,categoryPair});

            client.executeMethod(method);
            String inString = method.getResponseBodyAsString();
            Log.v("http client","check function support-"+functionCode+"/"+inString);
            
            int code = JSON.parseObject(inString).getIntValue("ret");
            respense.setCode(code);
            if (code == SBProtocol.OK)
            {
                // data is read as a Boolean, which is null when the field is missing.
                Boolean result = JSON.parseObject(inString).getBoolean("data");
                respense.setResult(result);
            }else
            {

                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    public static SResponse calibrate(List<Point> points, Integer mapType) {
        HttpClient client = getClient();
        PostMethod method = null;
        SResponse respense = new SResponse();
        // This runs before the try block, so an exception from StringUtils.getPointString reaches
        // the caller instead of being caught. Its first element is sent as x and the second as y.
        String[] params = StringUtils.getPointString(points);
        try {
        	method = new PostMethod(address+"calibrate/calibrate.do");
            NameValuePair mapTypePairValue = new NameValuePair("mapType", String.valueOf(mapType));
            NameValuePair paramNameValue = new NameValuePair("x", params[0]);
            NameValuePair paramValue = new NameValuePair("y", params[1]);
            method.setRequestBody(new NameValuePair[] {mapTypePairValue,paramNameValue, paramValue});
            client.executeMethod(method);
            String inString = method.getResponseBodyAsString();
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
                // The converted points come back as a List<Point>.
                List<Point> respens = JSON.parseArray(JSON.parseObject(inString).getString("data"), Point.class);
                respense.setResult(respens);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    //获取原始坐标
    public static SResponse getOriginal(Point points, Integer mapType) {
        System.out.println("http : getOriginal : 1");
        PostMethod method = null;
        SResponse respense = new SResponse();
        HttpClient client = getClient();
        System.out.println("original : " + client);
        System.out.println("client : " + client.getState().getCookies());        
        try {
        	System.out.println("http : getOriginal : 2");
        	// Single-point request to calibrate/original.do: the point's x and y are sent as text.
        	method = new PostMethod(address + "calibrate/original.do");
            NameValuePair mapTypePairValue = new NameValuePair("mapType", String.valueOf(mapType));
            NameValuePair paramNameValue = new NameValuePair("x", points.getX() + "");
            NameValuePair paramValue = new NameValuePair("y", points.getY() + "");
            method.setRequestBody(new NameValuePair[] {mapTypePairValue,paramNameValue, paramValue});
            client.executeMethod(method);
            String inString = method.getResponseBodyAsString();
            System.out.println("http : getOriginal : 3");
            System.out.println("http:originalPoint/" + inString);
            System.out.println("http : getOriginal : 4");
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
                List<Point> respens = JSON.parseArray(JSON.parseObject(inString).getString("data"), Point.class);
                // Only the first returned Point is kept. An empty array makes get(0) throw after
                // the code is already OK.
                Point point = respens.get(0);
                System.out.println("rPoint : " + String.valueOf(point));
                respense.setResult(point);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }
        } catch (Exception e) {
        	System.out.println("get original error : " + e);
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    //获取校准后的坐标
    public static SResponse getCalibrate(Point points, Integer mapType) {
        HttpClient client = getClient();
        PostMethod method = null;
        SResponse respense = new SResponse();
        try {
        	// Single-point form of calibrate against the same endpoint; the first Point of the
        	// reply is the result.
        	method = new PostMethod(address + "calibrate/calibrate.do");
            NameValuePair mapTypePairValue = new NameValuePair("mapType", String.valueOf(mapType));
            NameValuePair paramNameValue = new NameValuePair("x", points.getX() + "");
            NameValuePair paramValue = new NameValuePair("y", points.getY() + "");
            method.setRequestBody(new NameValuePair[] {mapTypePairValue,paramNameValue, paramValue});
            client.executeMethod(method);
            String inString = method.getResponseBodyAsString();
            System.out.println("http:originalPoint/" + inString);
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
                List<Point> respens = JSON.parseArray(JSON.parseObject(inString).getString("data"), Point.class);
                Point point = respens.get(0);
                System.out.println("rPoint : " + String.valueOf(point));
                respense.setResult(point);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    public static SResponse pushBound_getui(String clientId){
    	long rxBytes = 0;
    	long txBytes = 0;
    	beforeHttpOperation(rxBytes, txBytes);
        HttpClient client = getClient();
        PostMethod method = null;
        SResponse respense = new SResponse();
        try {
        	method = new PostMethod(address + "push/bound.do");
            // Registers the push clientId with the server, together with a language code.
            NameValuePair userIdNameValue = new NameValuePair("clientId", clientId);
            NameValuePair languageNameValue = new NameValuePair("language", "cn");
            // language is "en" only when SBApplication.lang is exactly "en". Every other value,
            // e.g. "fr", sends "cn".
            if(SBApplication.lang.equals("en")){
                languageNameValue = new NameValuePair("language", "en");
            }
            Log.i("push language ", languageNameValue.toString());
        	method.setRequestBody(new NameValuePair[] {userIdNameValue, languageNameValue});
            client.executeMethod(method);
            afterHttpOperation(rxBytes, txBytes, " : pushBound_getui : 提交推送ClientID    : ");
            String inString = method.getResponseBodyAsString();
            System.out.println("http:pushBound/" + inString);
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    public static SResponse pushCheck(String userId){
    	long rxBytes = 0;
    	long txBytes = 0;
    	beforeHttpOperation(rxBytes, txBytes);
        HttpClient client = getClient();
        PostMethod method = null;
        SResponse respense = new SResponse();
        try {
        	method = new PostMethod(address + "push/linkCheck.do");
            // Asks the server to check the push link for userId.
            NameValuePair userIdNameValue = new NameValuePair("userId", userId);
            method.setRequestBody(new NameValuePair[] {userIdNameValue});
            client.executeMethod(method);
            afterHttpOperation(rxBytes, txBytes, " : pushCheck : 推送链路检测    : ");
            String inString = method.getResponseBodyAsString();
            System.out.println("http:pushCheck/" + inString);
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                // The return of isReLogin is dropped. A "-101" msg still logs out and opens the
                // login screen, but this method returns its FAIL response rather than null. A "-1"
                // msg logs in again without the caller seeing CON_FAIL.
                isReLogin(respense.getMsg(), respense);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    public static SResponse push_isOnline(){
    	long rxBytes = 0;
    	long txBytes = 0;
    	beforeHttpOperation(rxBytes, txBytes);
        HttpClient client = getClient();
        PostMethod method = null;
        SResponse respense = new SResponse();
        try {
        	method = new PostMethod(address + "push/isOnline.do");
            client.executeMethod(method);
            afterHttpOperation(rxBytes, txBytes, " : pushIsOnline : 推送链路检测    : ");
            String inString = method.getResponseBodyAsString();
            System.out.println("http:pushIsOnline/" + inString);
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
                // data is read as a Boolean. The isReLogin return is dropped just as in pushCheck.
                Boolean result = JSON.parseObject(inString).getBoolean("data");
                respense.setResult(result);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                isReLogin(respense.getMsg(), respense);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }

    public static SResponse pushBound(String userId, String channelId) {
        HttpClient client = getClient();
        PostMethod method = null;
        SResponse respense = new SResponse();
        try {
        	method = new PostMethod(address + "push/bound.do");
            // Binds a userId/channelId pair through the same push/bound.do endpoint that
            // pushBound_getui uses with clientId and language.
            NameValuePair userIdNameValue = new NameValuePair("userId", userId);
            NameValuePair channelIdNameValue = new NameValuePair("channelId", channelId);
            method.setRequestBody(new NameValuePair[] {userIdNameValue, channelIdNameValue});
            client.executeMethod(method);

            String inString = method.getResponseBodyAsString();
            System.out.println("http:pushBound/" + inString);
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    public static SResponse setSimNO(int wristbandId,String phone,String serNO) {
    	HttpClient client = getClient();
    	PostMethod method = null;
    	SResponse respense = new SResponse();
    	try {
    		
    		method = new PostMethod(address + "simNO/setSimNO.do");
    		NameValuePair wristbandIdNameValue = new NameValuePair("wristbandId", wristbandId+"");
    		NameValuePair phoneNameValue = new NameValuePair("phone", phone);
    		NameValuePair serNONameValue = new NameValuePair("serNO", serNO);
    		method.setRequestBody(new NameValuePair[] {wristbandIdNameValue, phoneNameValue, serNONameValue});
    		client.executeMethod(method);
    		
    		String inString = method.getResponseBodyAsString();
    		System.out.println("http:setSimNO/" + inString);
    		int ret = JSON.parseObject(inString).getIntValue("ret");
    		if (ret == SBProtocol.OK) {
    			respense.setCode(SBProtocol.OK);
    			// data, sent back after phone and serNO are posted for the watch, is parsed into a
    			// ResponseData.
    			ResponseData respens = JSON.parseObject(JSON.parseObject(inString).getString("data"), ResponseData.class);
    			respense.setResult(respens);
    		} else {
    			respense.setCode(SBProtocol.FAIL);
    			respense.setMsg(JSON.parseObject(inString).getString("msg"));
    			respense = isReLogin(respense.getMsg(), respense);
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}finally {
    		method.releaseConnection();
    	}
    	return respense;
    }

	/**
	 * 校验是否设置了sim卡
	 */
	public static SResponse checkSetSimNO(){
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address + "simNO/check.do");
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:checkSetSimNO/" + r);
			
			int ret = JSON.parseObject(r).getIntValue("ret");

			// OK is a numeric wrapper, compared here through intValue. Elsewhere the
			// int-to-wrapper comparison unboxes to the same result.
			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String resultStr = JSON.parseObject(r).getString("data");
				// The data text is parsed a second time as a Boolean.
				Boolean result = JSON.parseObject(resultStr,Boolean.class);
				respense.setResult(result);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		
		return respense;
	}
	/**
	 * 确认设置sim卡
	 */
	public static SResponse affirmSetSimNO(String serNO){
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address + "simNO/verify.do");
			
			// Posts serNO alone. The reply carries only ret and msg.
			NameValuePair serNONameVP = new NameValuePair("serNO",serNO);
			method.setRequestBody(new NameValuePair[] { serNONameVP });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:affirmSetSimNO/" + r);
			
			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		
		return respense;
	}
	/**
	 * 专用sim卡手表命令
	 */
	public static SResponse dedicatedSimCommand(int wristbandId,int command){
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address + "simNO/sendSms.do");
			
			NameValuePair wristbandIdNameVP = new NameValuePair("wristbandId",String.valueOf(wristbandId));
			// Posts a numeric command for a watch to simNO/sendSms.do; the server defines what
			// each command value means.
			NameValuePair commandNameVP = new NameValuePair("command",String.valueOf(command));
			method.setRequestBody(new NameValuePair[] { wristbandIdNameVP,commandNameVP });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:dedicatedSimCommand/" + r);
			
			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		
		return respense;
	}
	

	/**
	 * 意见反馈
	 * @param contact
	 * @param content
	 */
	public static SResponse sendFeedback(String contact, String content) {
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address + "feedback/add.do");
			
			// submitWay is fixed at "2". content goes out as describe and contact as phone,
			// whatever form the contact takes.
			NameValuePair submitWayNameVP = new NameValuePair("submitWay","2");
			NameValuePair contentNameVP = new NameValuePair("describe",content);
			NameValuePair contactNameVP = new NameValuePair("phone",contact);
			method.setRequestBody(new NameValuePair[] { submitWayNameVP,contentNameVP,contactNameVP });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:addFeedback/" + r);
			
			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		
		return respense;
	}
	
	/**
	 * 获取推送开关
	 */
	public static SResponse getPushStatus() {
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address + "push/getAutoPush.do");
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:getAutoPush/" + r);
			
			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				// getBooleanValue turns a missing data field into false, so absent and off look
				// the same.
				respense.setResult(JSON.parseObject(r).getBooleanValue("data"));
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		
		return respense;
	}
	
	/**
	 * 设置推送开关
	 * @param pushStatus
	 */
	public static SResponse setPushStatus(boolean pushStatus) {
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address + "push/setPushMode.do");
			
			// The flag is posted as pushMode with the text "true" or "false".
			NameValuePair pushStatusNameVP = new NameValuePair("pushMode",String.valueOf(pushStatus));
			method.setRequestBody(new NameValuePair[] { pushStatusNameVP });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:setPushMode/" + r);
			
			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		
		return respense;
	}
	
	
	/**
	 * 发送log文件
	 * @param logContent
	 * @param cont
	 */
	public static void sendLog(String logContent, Context cont) {
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		
		System.out.println("before send log");
		
		try{
			method = new PostMethod(address + "clientLog/add.do");
			
			// Log upload with clientType "2" plus the text. The reply is only printed; nothing is
			// checked or returned.
			NameValuePair clientTypeNameVP = new NameValuePair("clientType","2");
			NameValuePair logContentNameVP = new NameValuePair("logContent",logContent);
			
			method.setRequestBody(new NameValuePair[] { clientTypeNameVP, logContentNameVP });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:sendLog/" + r);
			
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
	}

	/**
	 * 获取交费信息
	 */
	public static SResponse getCharge(){
		HttpClient client = SBHttpClient.getClient();

		PostMethod method = null;
		SResponse respense = new SResponse();

		try{
			// Same endpoint as checkSimFee but without wristbandIds, and the whole data array
			// becomes a List<Charge>.
			method = new PostMethod(address + "charge/getCharge.do");

			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:getCharge/" + r);

			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String resultStr = JSON.parseObject(r).getString("data");
				List<Charge> charge = JSON.parseArray(resultStr,Charge.class);
				respense.setResult(charge);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}

		return respense;
	}

	/**
	 * 获取充值信息
	 */
	public static SResponse getOrderInfo(Integer wristbandId){
		HttpClient client = SBHttpClient.getClient();

		PostMethod method = null;
		SResponse respense = new SResponse();

		try{
			method = new PostMethod(address + "recharge/getRechargeInfo.do");

			NameValuePair tempNameVP = new NameValuePair("wristbandId",""+wristbandId);
			method.setRequestBody(new NameValuePair[] { tempNameVP });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:getOrderInfo/" + r);

			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String resultStr = JSON.parseObject(r).getString("data");
				// The recharge data is parsed into a Wristband, so its fields come back on that
				// bean.
				Wristband payInfo = JSON.parseObject(resultStr,Wristband.class);
				respense.setResult(payInfo);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}

		return respense;
	}

	/**
	 * 生成预付单
	 */
	public static SResponse createOrder(){
		HttpClient client = SBHttpClient.getClient();

		PostMethod method = null;
		SResponse respense = new SResponse();

		try{
			// No form fields. data is parsed into a Pay bean.
			method = new PostMethod(address + "recharge/createOrder.do");

			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:createOrder/" + r);

			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String resultStr = JSON.parseObject(r).getString("data");
				Pay pay = JSON.parseObject(resultStr,Pay.class);
				respense.setResult(pay);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}

		return respense;
	}
	
	
	/**
	 * 修改监护人短号与手表短号
	 */
	public static SResponse edit_short_phone(Integer wristbandId,Integer guardianId,String shortPhone,String watchShortPhone){
		HttpClient client = SBHttpClient.getClient();

		PostMethod method = null;
		SResponse respense = new SResponse();

		try{
			method = new PostMethod(address + "bound/edit_short_phone.do");

			// Both ids are joined with "", so a null Integer goes out as "null". The two short
			// numbers are posted as given.
			NameValuePair tempNameVP1 = new NameValuePair("wristbandId",""+wristbandId);
			NameValuePair tempNameVP2 = new NameValuePair("guardianId",""+guardianId);
			NameValuePair tempNameVP3 = new NameValuePair("shortPhone",shortPhone);
			NameValuePair tempNameVP4 = new NameValuePair("watchShortPhone",watchShortPhone);
			method.setRequestBody(new NameValuePair[] { tempNameVP1,tempNameVP2,tempNameVP3 ,tempNameVP4 });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:bound/edit_short_phone" + r);

			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}

		return respense;
	}

	/*
	 * 获取软件更新版本信息
	 */
	public static int getVersion(){
		int size = 0;
		Log.i("GPSUser", "获取更新信息");
		GetMethod getMethod = null;
		try {
			// Fetches the update XML by GET and reads the integer text of the root's v child, e.g.
			// <v>42</v> gives 42. Any failure, including a missing v element or non-numeric text,
			// leaves the result at 0.
			getMethod = new GetMethod(address + "version/android/" + "child_watch.xml");
			SBHttpClient.getClient().executeMethod(getMethod);
			InputStream inputStream = getMethod.getResponseBodyAsStream();
			SAXBuilder builder = new SAXBuilder(false);
			// Non-validating parser with entity expansion turned off, so entity references in the
			// document are not expanded.
			builder.setExpandEntities(false);
			Document doc = builder.build(inputStream);
			Element root = doc.getRootElement();
			Element v = root.getChild("v");
			size = Integer.parseInt(v.getValue());
			System.out.println("代码：" + size);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			getMethod.releaseConnection();
		}
		return size;
	}
	
	/*
	 * 获取更新内容
	 */
	public static String getUpdateContent(String code){
		Log.i("GPSUser", "获取更新内容");
		GetMethod getMethod = null;
		StringBuffer sb = new StringBuffer();
		try {
			// Keeps the root children whose value attribute equals code and joins the text of
			// their children one per line, e.g. lines "a" and "b" give "a\nb\n". Several matching
			// children all add their lines.
			getMethod = new GetMethod(address + "version/android/" + "child_watch_update_explain.xml");
			SBHttpClient.getClient().executeMethod(getMethod);
			InputStream inputStream = getMethod.getResponseBodyAsStream();
			SAXBuilder builder = new SAXBuilder(false);
			builder.setExpandEntities(false);
			Document doc = builder.build(inputStream);
			Element root = doc.getRootElement();
			List<Element> lang = root.getChildren();
			for(Element e : lang){
				// A child without a value attribute returns null here, and the equals call throws.
				// That ends the scan with the text collected so far.
				if(e.getAttributeValue("value").equals(code)){
					List<Element> content = e.getChildren();
					for(Element element : content){
						sb.append(element.getText());
						sb.append("\n");
					}
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			getMethod.releaseConnection();
		}
		return sb.toString();
	}
	
	/*
	 * 批量更新联系人
	 */
	public static SResponse uploadContact(String value){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			// Posts the whole contact batch as one field named contants, in whatever encoding the
			// caller prepared. Failures skip isReLogin.
			postMethod = new PostMethod(address + "contants/addBatch.do");
			NameValuePair nameValuePair = new NameValuePair("contants", value);
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			SBHttpClient.printMessage(result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if(code == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	
	/*
	 * 根据时间获取点
	 */
	public static SResponse getPosByTime(int wristbandId, String date, int mapType){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			// Position of one watch at pointTime, returned as a single Position rather than a
			// list.
			postMethod = new PostMethod(address + "history/getByWristIdAndTime.do");
			NameValuePair nameValuePair = new NameValuePair("wristbandId", ""+wristbandId);
			NameValuePair nameValuePair01 = new NameValuePair("pointTime", date);
			NameValuePair nameValuePair02 = new NameValuePair("mapType", String.valueOf(mapType));
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair, nameValuePair01, nameValuePair02});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			System.out.println("http:getByWristIdAndTime/" + result);
			SBHttpClient.printMessage(result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if(code == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(result).getString("data");
				Position p = JSON.parseObject(data, Position.class);
				respense.setResult(p);
			}else{
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	

	/*
	 * 设置电子栅栏开关
	 */
	public static SResponse setTeamSwitch(int teamId, int wristBandId, boolean routeSwitch){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "teamBound/setTeamSwitch.do");
			NameValuePair nameValuePair = new NameValuePair("teamId", ""+teamId);
			NameValuePair nameValuePair01 = new NameValuePair("wristbandId", ""+wristBandId);
			// routeSwitch is posted as "true" or "false", and the reply data is parsed into a
			// Position as in getPosByTime.
			NameValuePair nameValuePair02 = new NameValuePair("routeSwitch", ""+routeSwitch);
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair, nameValuePair01, nameValuePair02});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			SBHttpClient.printMessage(result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if(code == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(result).getString("data");
				Position p = JSON.parseObject(data, Position.class);
				respense.setResult(p);
			}else{
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	

	/*
	 * 设置最大路线数
	 */
	public static SResponse setVoiceLimit(int teamId, int wristBandId, int  maxRouteCnt){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "teamBound/setMagCount.do");
			NameValuePair nameValuePair = new NameValuePair("teamId", ""+teamId);
			NameValuePair nameValuePair01 = new NameValuePair("wristbandId", ""+wristBandId);
			// Posts maxRouteCnt for a watch in a group to teamBound/setMagCount.do; the reply data
			// is parsed into a Position.
			NameValuePair nameValuePair02 = new NameValuePair("maxRouteCnt", ""+maxRouteCnt);
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair, nameValuePair01, nameValuePair02});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			SBHttpClient.printMessage(result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if(code == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(result).getString("data");
				Position p = JSON.parseObject(data, Position.class);
				respense.setResult(p);
			}else{
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	/*
	 * 获取支持的语言
	 */
	public static SResponse getSupportLang(int wristbandId){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "watchLanguage/getSupportLanguage.do");
			// The languages the watch supports are returned as the raw data string.
			NameValuePair wristbandIdsPair = new NameValuePair("wristbandId", ""+wristbandId);
            postMethod.setRequestBody(new NameValuePair[] {wristbandIdsPair});  
            client.executeMethod(postMethod);  
            String result = postMethod.getResponseBodyAsString();
            Log.v("http", "getSupportLang/"+result);
            int code = JSON.parseObject(result).getIntValue("ret");
            
            if (code == SBProtocol.OK.intValue()) {
                respense.setCode(SBProtocol.OK);
                String tmp = JSON.parseObject(result).getString("data");
                respense.setResult(tmp);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(result).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	/*
	 * 重置设置信息
	 */
	public static SResponse resetSettings(int wristbandId){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			// Resets a watch's settings through param/reset.do. Failures skip isReLogin.
			postMethod = new PostMethod(address + "param/reset.do");
			NameValuePair nameValuePair = new NameValuePair("wristbandId", ""+wristbandId);
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			System.out.println("http:reset.do/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if(code == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	/*
	 * 获取联系人
	 */
	public static SResponse contactsGet(int wristbandId){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "watchContacts/getByWristbandId.do");
			// The watch's contact list is returned as the raw data string.
			NameValuePair nameValuePair = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:contacts get:/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(code);
			if(code == SBProtocol.OK.intValue()){
				String data = JSON.parseObject(result).getString("data");
				respense.setResult(data);

			}else{
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = SBHttpClient.isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	
	/*
	 * 添加联系人
	 */
	public static SResponse contactsAdd(ContactsBean contact){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "watchContacts/add.do");
			// Each field goes through String.valueOf, so a null phone, short phone or nick is
			// posted as the text "null".
			NameValuePair nameValuePair = new NameValuePair("wristbandId", String.valueOf(contact.getWristbandId()));
			NameValuePair nameValuePair01 = new NameValuePair("phone", String.valueOf(contact.getPhone()));
			NameValuePair nameValuePair02 = new NameValuePair("shortphone", String.valueOf(contact.getShortphone()));
			NameValuePair nameValuePair03 = new NameValuePair("nick", String.valueOf(contact.getNick()));
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair,nameValuePair01,nameValuePair02,nameValuePair03});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:contacts add:/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(code);
			if(respense.getCode() != SBProtocol.OK){
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = SBHttpClient.isReLogin(respense.getMsg(), respense);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse contactsModify(ContactsBean contact) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "watchContacts/update.do";
			postMethod = new PostMethod(url);
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(contact.getWristbandId()));
			NameValuePair parm2 = new NameValuePair("phone", String.valueOf(contact.getPhone()));
			NameValuePair parm3 = new NameValuePair("shortphone", String.valueOf(contact.getShortphone()));
			// Same fields as contactsAdd plus contactsId. Here nick is passed as is rather than
			// through String.valueOf.
			NameValuePair parm4 = new NameValuePair("nick", contact.getNick());
			NameValuePair parm5 = new NameValuePair("contactsId", String.valueOf(contact.getContactsId()));
			NameValuePair[] data = { parm1, parm2, parm3, parm4, parm5 };
			postMethod.setRequestBody(data);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:contacts modify:/" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);

			if (ret != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse contactsDel(int contactsId) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "watchContacts/del.do";
			postMethod = new PostMethod(url);
			// Deletes by contactsId alone.
			NameValuePair parm1 = new NameValuePair("contactsId", String.valueOf(contactsId));
			NameValuePair[] data = { parm1 };
			postMethod.setRequestBody(data);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:contacts del:/" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);
			if (ret != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse phoneChargeChatUpdate(int wristbandId, String startTime, String endTime) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "smsReceRecord/querySms.do";
			postMethod = new PostMethod(url);
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			// The time window goes out only when both ends are non-null; if either is null, only
			// wristbandId is sent. The one-argument overload relies on this.
			if (startTime != null && endTime != null) {
				NameValuePair parm2 = new NameValuePair("startTime", startTime);
				NameValuePair parm3 = new NameValuePair("endTime", endTime);
				postMethod.setRequestBody(new NameValuePair[] { parm1, parm2, parm3 });
			} else {
				postMethod.setRequestBody(new NameValuePair[] { parm1 });

			}
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:querySms:/" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);
			if (ret == SBProtocol.OK) {
				// data is handed back as the raw string.
				String chatsZipZtring = JSON.parseObject(result).getString("data");
				respense.setResult(chatsZipZtring);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse phoneChargeChatUpdate(int wristbandId) {
		// Delegates with no time window, so the server receives wristbandId alone.
		return phoneChargeChatUpdate(wristbandId, null, null);
	}

	public static SResponse phoneChargeChatSubmit(int wristbandId, String phone, String content) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "smsReceRecord/queryFee.do";
			postMethod = new PostMethod(url);
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			// Posts to smsReceRecord/queryFee.do. phone and content are added only as a pair;
			// otherwise just the watch id is sent.
			if (phone != null && content != null) {
				NameValuePair parm2 = new NameValuePair("phone", phone);
				NameValuePair parm3 = new NameValuePair("content", content);
				postMethod.setRequestBody(new NameValuePair[] { parm1, parm2, parm3 });
			} else {
				postMethod.setRequestBody(new NameValuePair[] { parm1 });

			}
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "smsReceRecord/queryFee:" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);
			if (ret == SBProtocol.OK) {
				String chatsZipZtring = JSON.parseObject(result).getString("data");
				respense.setResult(chatsZipZtring);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse getChargeRecord(int wristbandId, int type) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "recharge/queryByStateAndWristbandId.do";
			postMethod = new PostMethod(url);
			// type is posted as state, selecting which recharge records of the watch come back.
			// data stays a raw string.
			NameValuePair parm1 = new NameValuePair("state", String.valueOf(type));
			NameValuePair parm2 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair[] data = { parm1, parm2 };
			postMethod.setRequestBody(data);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "smsReceRecord/queryFee:" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);
			if (ret == SBProtocol.OK) {
				String chatsZipZtring = JSON.parseObject(result).getString("data");
				respense.setResult(chatsZipZtring);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse SetSimWithoutCheck(int wristbandId, String simno) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "simNO/setSimNONotCheck.do";
			postMethod = new PostMethod(url);
			// Sets the SIM number through setSimNONotCheck.do, with no serNO field as in setSimNO.
			NameValuePair parm1 = new NameValuePair("simNO", simno);
			NameValuePair parm2 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair[] data = { parm1, parm2 };
			postMethod.setRequestBody(data);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "smsReceRecord/queryFee:" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);
			if (ret == SBProtocol.OK) {
				String chatsZipZtring = JSON.parseObject(result).getString("data");
				respense.setResult(chatsZipZtring);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse getHistoryFilterSupport(int wristbandId) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "historyFilter/getSwitch.do";
			postMethod = new PostMethod(url);
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair[] data = { parm1 };
			postMethod.setRequestBody(data);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "historyFilter/getSwitch:" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);
			if (ret == SBProtocol.OK) {
				// data is read as a Boolean, which is null when absent.
				Boolean chatsZipZtring = JSON.parseObject(result).getBoolean("data");
				respense.setResult(chatsZipZtring);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse getWelcomeAd() {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			// No form fields. The data string is returned as is and can be passed to
			// downloadWelcomeAd, which fetches a full URL.
			String url = address + "adImage/getAdImage.do";
			postMethod = new PostMethod(url);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:/adImage/getAdImage:" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);

			if (ret == SBProtocol.OK) {
				String url2Down = JSON.parseObject(result).getString("data");
				respense.setResult(url2Down);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse downloadWelcomeAd(String protURL) {
		beforeHttpOperation(0, 0);
		HttpClient httpclient = getClient();
		GetMethod httpgets = null;
		SResponse respense = new SResponse();
		try {
			// Prepares SBProtocol.TBIT_FILE_AD. The directory is created when missing (mkdir makes
			// one level only); otherwise every file inside is deleted so only the new image
			// remains.
			File path = new File(SBProtocol.TBIT_FILE_AD);
			if (!path.exists()) {
				path.mkdir();
			} else {
				// Clear the directory before downloading
				File[] files = path.listFiles();
				for (File file : files) {
					file.delete();
				}
			}
			// protURL is used as a full URL rather than appended to address. The request still
			// runs on the shared client and carries its cookies.
			httpgets = new GetMethod(protURL);

			GetMethod finalHttpgets = httpgets;
			int status = httpclient.executeMethod(finalHttpgets);
			System.out.println("http:downloadAdImg/" + status);
			InputStream instream = httpgets.getResponseBodyAsStream();
			if (status == 200) {
				// The path joins TBIT_FILE_AD and the file name directly, so that constant has to
				// end with a separator, or the image lands beside the directory.
				FileOutputStream out = new FileOutputStream(new File(SBProtocol.TBIT_FILE_AD + "welcomeAD" + ".jpg"));
				byte[] buffer = new byte[1024];
				int ch = 0;
				while ((ch = instream.read(buffer)) != -1) {
					out.write(buffer, 0, ch);
				}
				instream.close();
				out.close();
				respense.setCode(SBProtocol.OK);
			} else {
				respense.setCode(SBProtocol.FAIL);
				// Early return for a non-200 status. The finally block still runs and releases the
				// connection.
				return respense;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// httpgets stays null if the directory step throws, hence the check before releasing.
			if (httpgets != null) {
				httpgets.releaseConnection();
			}
		}
		return respense;
	}

	public static SResponse getFeedBack() {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			// Feedback entries of the logged-in guardian, as a raw data string. No id is sent.
			String url = address + "feedback/getByGuardianId.do";
			postMethod = new PostMethod(url);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:/feedback:" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);

			if (ret == SBProtocol.OK) {
				String feedbackBeans = JSON.parseObject(result).getString("data");
				respense.setResult(feedbackBeans);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	/**
	 * Prints its argument to standard output. Callers pass response bodies despite the parameter
	 * name.
	 */
	private static void printMessage(String url) {
		System.out.println(url);
	}

	// "-101" sends the user back to the login screen, "-1" logs in again with the stored account
	private static SResponse isReLogin(String msg, SResponse respense) {
		// For "-101" it calls exit, which is itself a network request, and returns null, so every
		// caller that assigns its result may hand null back to its own caller. For "-1" the stored
		// phone and password come from SBApplication, and the original msg is replaced by a new
		// response whose code is CON_FAIL. Any other msg returns the response unchanged. A null
		// msg makes equals throw, and the calling method's catch absorbs it.
		SResponse r = respense;
		if (msg.equals("-101")) {
			exit();
			AppManager.toLogin(true);
			r = null;
		} else if (msg.equals("-1")) {
			SBApplication app = SBApplication.getInstance();
			String phone = app.getGuardianPhone();
			String pwd = app.getGuardianPassword();
			login(phone, pwd, SBApplication.lang);
			r = new SResponse();
			r.setCode(SBProtocol.CON_FAIL);
		}
		return r;
	}

	/**
	 * Empty hooks around requests, so every call to them does nothing.
	 */
	@SuppressWarnings("unused")
	private static void beforeHttpOperation(long rxBytes, long txBytes) {
	}

	@SuppressWarnings("unused")
	private static void afterHttpOperation(long rxBytes, long txBytes, final String url) {
	}

}
