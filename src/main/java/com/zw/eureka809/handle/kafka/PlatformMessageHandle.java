/*
 * Takes platform messages from Kafka and routes each one to an upstream T809 platform. handle
 * rebuilds a T809Message from the payload and looks up the platform named in the descriptor. It
 * then stamps the platform's center id, IP and id into the message head. If the platform is not
 * set for main-channel sending, the message goes to T809MessageQueue. Otherwise real-time location
 * messages go through locationHandle, and every other message is sent on the main channel.
 */
package com.zw.eureka809.handle.kafka;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.manager.ChannelManager;
import com.zw.eureka809.manager.ReUpGpsInfoManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlatformMessageHandle {
	@Autowired
	private T809Manager t809Manager;
	@Autowired
	private MsgUtil msgUtil;
	@Autowired
	private ChannelManager channelManager;
	@Autowired
	private ReUpGpsInfoManager reUpGpsInfoManager;

	public void handle(Message message) {
		MsgDesc msgDesc = message.getDesc();
		// The payload's runtime type is not fixed, so it is serialised to JSON and parsed back as
		// a T809Message.
		T809Message t809Message = JSON.parseObject(JSON.toJSONString(message.getData()), T809Message.class);
		T809PlatformParam platformParam = t809Manager.getPlatformInfoByPlateId(msgDesc.getT809PlatId());
		// The message is dropped silently when no platform matches, or when the stored platform's
		// id differs from the descriptor's id.
		if (Objects.isNull(platformParam) || !Objects.equals(platformParam.getId(), msgDesc.getT809PlatId()))
			return;
		String plateId = platformParam.getId();
		int centerId = platformParam.getCenterId();
		String mainIp = platformParam.getIp();
		// The head is filled with this platform's values before either branch below, so queued and
		// sent messages carry the same center id, IP and platform id.
		t809Message.getMsgHead().setMsgGNSSCenterId(centerId);
		t809Message.getMsgHead().setServerIp(mainIp);
		t809Message.getMsgHead().setPlatId(plateId);
		// When the platform is not set for main-channel sending, the queue takes the message and
		// the location check below never runs.
		if (!t809Manager.isSendMessageToMainChannel(plateId)) {
			T809MessageQueue.sendMsg(t809Message);
			return;
		}
		// 实时定位信息单独处理
		if (locationHandle(t809Message, platformParam, msgDesc))
			return;
		t809Manager.sendMessageToMainChannel(t809Message, plateId);
	}

	private boolean locationHandle(T809Message t809Message, T809PlatformParam platform, MsgDesc msgDesc) {
		// Returning false hands the message back to handle, which sends it normally; only message
		// id 4608 with data type 4610 counts as location.
		if (!Objects.equals(t809Message.getMsgHead().getMsgID(), 4608))
			return Boolean.FALSE;
		MainVehicleInfo mainVehicleInfo = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()),
				MainVehicleInfo.class);
		if (!Objects.equals(mainVehicleInfo.getDataType(), 4610))
			return Boolean.FALSE;
		String plateId = platform.getId();
		ChannelInfo channelInfo = channelManager.getMainChannelInfo(plateId);
		T809GpsInfo info = JSON.parseObject(JSONObject.toJSONString(mainVehicleInfo.getData()), T809GpsInfo.class);
		// 定位时间早于主链路登录成功时间的数据走补发
		if (Objects.nonNull(info.getGps()) && StringUtils.isNotEmpty(info.getGps().getLocationTime())
				&& DateTimeUtil.convertToSecondTimestamp(info.getGps().getLocationTime()) < channelInfo.getSuccessTime()) {
			// A location time earlier than the main channel's success time goes to the resend
			// manager, not to the live send (for example 1000 against 1005). The converted seconds
			// value is compared directly with getSuccessTime().
			reUpGpsInfoManager.addGpsInfo(mainVehicleInfo, msgDesc.getT809PlatId(), msgUtil, platform.getProtocolType());
			return Boolean.TRUE;
		}
		// Both location outcomes return true, so handle does not send the same message a second
		// time.
		t809Manager.sendMessageToMainChannel(t809Message, plateId);
		return Boolean.TRUE;
	}

}
