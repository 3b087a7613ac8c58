package com.norrerix.child_watch;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.bean.FriendsApply;
import com.norrerix.child_watch.bean.GroupApply;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.Wristband;
import java.util.List;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class SBHttpClient
{
	public static String address = "http://api.example/";
	private static HttpClient client = null;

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
				List<Wristband> rPoints = JSON.parseArray(JSON.parseObject(result).getString("data"), Wristband.class);
				response.setResult(rPoints);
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
				List<GroupApply> rPoints = JSON.parseArray(JSON.parseObject(result).getString("data"), GroupApply.class);
				response.setResult(rPoints);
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
				List<FriendsApply> rPoints = JSON.parseArray(JSON.parseObject(result).getString("data"), FriendsApply.class);
				response.setResult(rPoints);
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

}
