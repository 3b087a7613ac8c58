package com.norrerix.child_watch;

import android.os.Build;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.igexin.sdk.PushManager;
import com.norrerix.child_watch.bean.Guardian;
import com.norrerix.child_watch.bean.IconList;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.Wristband;
import com.norrerix.child_watch.ui.Login_Activity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * 通讯类，负责 应用层与控制层的操作
 *
 */
public class SBHttpClient {
    static final String BOUNDARY = "------WebKitFormBoundaryUey8ljRiiZqhZHBu";
    private static final String TAG = "http client";

    private static HttpClient client = null;
    public static String address = "http://watch-server.example/";
    private static final String googleAddress = "http://maps.googleapis.com/";

    private static final String ICON_PATH = Environment.getExternalStorageDirectory() + "/tbit_watch/icon/";

    public static String getAddress() {
        return address;
    }

    public static void setAddress(String add) {
        address = add;
    }

    public static HttpClient getClient() {
        if (client == null) {
            client = new HttpClient(new MultiThreadedHttpConnectionManager());
            client.getParams().setContentCharset("UTF-8");
            client.getHttpConnectionManager().getParams().setConnectionTimeout(20000);
            client.getHttpConnectionManager().getParams().setSoTimeout(20000);
            client.getParams().setParameter(HttpMethodParams.USER_AGENT,
                    "Jakarta Commons-HttpClient/3.1 " + "phone=" + Build.MODEL + " version=android " + Build.VERSION.RELEASE + " softVersion=V" + SBApplication.getInstance().getString(R.string.app_version));
        }
        return client;
    }

    public static void reSetClient() {
        client = null;
    }

    // 登录操作
    public static SResponse login(String name, String password, String lang) {
        long startRxBytes = 0;
        long startTxBytex = 0;
        beforeHttpOperation(startRxBytes, startTxBytex);
        HttpClient client = getClient();
        System.out.println("login : " + client);
        System.out.println("client : " + client.getState().getCookies());
        PostMethod post = null;
        SResponse respense = new SResponse();
        try {
            post = new PostMethod(address + "account/login.do");

            NameValuePair p_type = new NameValuePair("type", "2");
            NameValuePair p_name = new NameValuePair("name", name);
            NameValuePair p_password = new NameValuePair("password", password);
            NameValuePair p_timeZone = new NameValuePair("timeZone", "8");
            NameValuePair p_lang = new NameValuePair("lang", lang);
            NameValuePair[] param = {p_type, p_name, p_password, p_timeZone, p_lang};
            post.setRequestBody(param);
            client.executeMethod(post);
            afterHttpOperation(startRxBytes, startTxBytex, " : login ： 登录   : ");
            String res = post.getResponseBodyAsString();
            System.out.println("http:login/" + res);
            int code = JSON.parseObject(res).getIntValue("ret");
            System.out.println("code : " + code);
            if (code == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(res).getString("msg"));
            }
            respense.setCode(JSON.parseObject(res).getIntValue("ret"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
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
            Login_Activity.isNeedCheck = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            post.releaseConnection();
        }
        return respense;
    }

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
                Wristband wristband = JSON.parseObject(JSON.parseObject(res).getString("data"), Wristband.class);
                respense.setResult(wristband);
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

            File file = new File(ICON_PATH + "temp.jpg");
            Part[] parts = {
                    new FilePart(file.getName(), file)
            };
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

}
