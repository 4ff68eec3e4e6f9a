/*
 * Handles messages that the upstream platform sends back on the main link this service connected
 * to. handle logs each message, resolves the platform from the head's platform id, and closes the
 * channel if none is found. Known message ids are then forwarded through FeginClient, passed to
 * the slave-link handler, or used to mark the main link failed. A login reply with result 0
 * registers the channel through T809Manager. It then sends a serial-number notice for
 * 2019-protocol platforms, resends any buffered exchange data, and opens the Kafka thread for the
 * platform.
 */
package com.zw.eureka809.handle.t809;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.ExchangeManagerInfo;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.ManageMsgSnInform;
import com.zw.common.domain.t809.body.SnInforms;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.ExchangeManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.utils.EmailUtil;
import com.zw.eureka809.utils.T809SlaveLinkMessageHandle;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 主链路上级平台推送来的消息处理器
 *
 */
@Component
public class T809ClientMessageHandler {
	private static final Logger logger = LoggerFactory.getLogger(T809ClientMessageHandler.class);
	@Autowired
	private T809Manager t809Manager;
	@Autowired
	private EmailUtil emailUtil;
	@Autowired
	private ExchangeManager exchangeManager;
	@Autowired
	private MsgUtil msgUtil;
	@Autowired
	SystemCache systemCache;
	@Autowired
	private MainLinkHandler mainLinkHandler;
	@Autowired
	private FeginClient feginClient;
	@Autowired
	private T809SlaveLinkMessageHandle t809SlaveLinkMessageHandle;

	public void handle(ChannelHandlerContext ctx, T809Message message) {
		try {
			String platformId = message.getMsgHead().getPlatId();
			String linkAddress = ctx.channel().remoteAddress().toString();
			Integer msgId = message.getMsgHead().getMsgID();
			Integer centerId = message.getMsgHead().getMsgGNSSCenterId();
			logger.info("{}-T809主链路[{}]接收到消息({}):{}", linkAddress, centerId, String.format("0x%04X", msgId),
					JSON.toJSONString(message));
			// 查询平台信息
			T809PlatformParam platformParam = t809Manager.getPlatformInfoByPlateId(platformId);
			// Even with no platform found, the message is still forwarded under the head's
			// platform id, and then the channel is closed.
			if (Objects.isNull(platformParam)) {
				logger.error("{}-T809主链路[{}]对应的平台已暂停服务", linkAddress, centerId);
				if (Objects.equals(msgId, 4100)) {
					logger.info("T809主链路[{}|{}]上级平台应答主链路注销", linkAddress, centerId);
				}
				feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformId));
				ctx.channel().close();
				return;
			}
			// The protocol type is copied into the head before dispatch, so later consumers of the
			// message see the platform's protocol.
			message.getMsgHead().setProtocolType(platformParam.getProtocolType());
			switch (msgId) {
				case 4098 -> { // 0x1002 登录请求应答消息
					feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
					// The login reply is forwarded first. The body must already be decoded as a
					// LoginAck; otherwise the cast throws and the outer catch only logs it.
					LoginAck ack = (LoginAck) message.getMsgBody();
					loginAck(ack, platformParam, ctx);
				}
				case 4100 -> { // 0x1004
					logger.info("平台:{}|{}|{} 上级注销链路应答成功。关闭链路", platformId, platformParam.getPlatformName(), centerId);
					ctx.channel().close();
				}
				// Ids 36871 and 36872 both forward the message and set main-link fail status 9;
				// only the order of those two steps differs.
				case 36871 -> {
					mainLinkHandler.mainFailStatus(platformParam.getId(), 9);
					feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
				}
				case 36872 -> {
					feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
					mainLinkHandler.mainFailStatus(platformParam.getId(), 9);
				}
				case 37376 -> { // 0x9200
					feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
				}
				case 37632 -> {
					t809SlaveLinkMessageHandle.downPlatformMsg(message, platformParam);
				}
				case 37888 -> {
					feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
				}
			}
		} catch (Exception ex) {
			// Every exception is logged here and none is rethrown, so one bad message does not
			// break the Netty pipeline. Unmatched message ids fall through the switch with no
			// action.
			logger.error("主链路异常:{}", ex.getMessage(), ex);
		}
	}

	/**
	 * 处理上级平台的登录应答
	 * 
	 * @throws Exception
	 */
	private void loginAck(LoginAck ack, T809PlatformParam platformParam, ChannelHandlerContext ctx) throws Exception {
		Integer centerId = platformParam.getCenterId();
		String address = platformParam.getIp();
		String platformId = platformParam.getId();
		StringBuilder loginMsg = new StringBuilder("T809应答主链路[");
		loginMsg.append(ctx.channel().remoteAddress().toString()).append("];平台接入码:[").append(centerId).append("];登录返回:");
		// Login results 1 to 5 map to fail status result + 1. For example, result 4 sets status 5.
		// Result 6, 255 and any other value set status 7.
		switch (ack.getResult()) { // 判断登录结果
			case 0 -> {
				/**
				 * 登录成功, 使用此条链路与上级平台通讯
				 */
				t809Manager.loginSuccess(platformId, ctx.channel(), ack.getVerifyCode());
				loginMsg.append("登录成功");
				feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformId));
				upManageMsgSnInform(platformParam);
				reDownGpsInfoReq(platformParam);
				// The Kafka thread is opened last, after the serial-number notice and the resend
				// have been queued on the main channel.
				t809Manager.openT809KafkaThread(platformId, centerId, true);
			}
			case 1 -> { // IP地址不正确
				mainLinkHandler.mainFailStatus(platformId, 2);
				loginMsg.append("IP地址不正确");
			}
			case 2 -> { // 接入码不正确
				mainLinkHandler.mainFailStatus(platformId, 3);
				loginMsg.append("接入码不正确");
			}
			case 3 -> { // 用户没有注册
				mainLinkHandler.mainFailStatus(platformId, 4);
				loginMsg.append("用户没有注册");
			}
			case 4 -> { // 密码错误
				mainLinkHandler.mainFailStatus(platformId, 5);
				loginMsg.append("密码错误");
			}
			case 5 -> { // 资源紧张，稍后在连接(已经占用)
				mainLinkHandler.mainFailStatus(platformId, 6);
				loginMsg.append("资源紧张，稍后在连接(已经占用)");
			}
			case 255, 6 -> { // 其他原因
				mainLinkHandler.mainFailStatus(platformId, 7);
				loginMsg.append("其他原因");
			}
			default -> {
				mainLinkHandler.mainFailStatus(platformId, 7);
				loginMsg.append("其他返回值:").append(ack.getResult());
			}
		}
		// Only positive results trigger an email, so a result of 0 or a negative default result
		// sends none.
		if (ack.getResult() > 0) { // 发送邮件提示消息
			emailUtil.sendEmail("T809主链路连接反馈结果", loginMsg.toString());
		}
		logger.error(loginMsg.toString(), address, centerId);
	}

	/**
	 * 上传平台间消息序列号通知消息
	 */
	private void upManageMsgSnInform(T809PlatformParam platformParam) {
		try {
			// Platforms whose protocol type is not the 2019 type get no notice.
			if (!T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType()))
				return;
			systemCache.getMsgSnsByPlateId(platformParam.getId());
			// The map is read from the static cache keyed by platform id. A missing entry throws,
			// and the catch logs it, so login handling still goes on.
			Map<Integer, JSONObject> msgSnMap = SystemCache.T809_DATA_TYPE_MSG_SN_MAP.get(platformParam.getId());
			ManageMsgSnInform manageMsgSnInform = new ManageMsgSnInform();
			manageMsgSnInform.setDateType(0x1103);
			// Each entry adds 14 to the data length. For example, 3 data types give a length of 42
			// and a series total of 3.
			manageMsgSnInform.setDataLength(14 * msgSnMap.keySet().size());
			manageMsgSnInform.setSeriesTotal(msgSnMap.keySet().size());
			List<SnInforms> snInformsList = new ArrayList<>();
			// Each cached JSON entry must hold "time", "msgSn" and "dataType"; one SnInforms is
			// built per data type.
			for (Integer dataType : msgSnMap.keySet()) {
				JSONObject json = msgSnMap.get(dataType);
				SnInforms inform = new SnInforms();
				inform.setTime(json.getLong("time"));
				inform.setMsgSn(json.getInteger("msgSn"));
				inform.setDataType(json.getInteger("dataType"));
				snInformsList.add(inform);
			}
			manageMsgSnInform.setInformsList(snInformsList);
			T809Message t809Message = msgUtil.getT809Message(4355, platformParam.getCenterId(),
					manageMsgSnInform);
			t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
		} catch (Exception ex) {
			logger.error("上传平台间消息序列号通知消息异常:{}", ex.getMessage(), ex);
		}
	}

	/**
	 * 实时车辆数据补发消息
	 */
	private void reDownGpsInfoReq(T809PlatformParam platformParam) {
		try {
			// Nothing is resent unless the exchange manager reports itself active.
			if (!exchangeManager.isActive()) {
				return;
			}
			Map<String, ExchangeManagerInfo> infoMap = exchangeManager.getInfoMap();
			for (ExchangeManagerInfo info : infoMap.values()) {
				MainVehicleInfo vehicleInfo = info.getInfo();
				// Each stored entry's data field is replaced with the whole ExchangeManagerInfo as
				// JSON, and the entry is then sent as message 4608.
				vehicleInfo.setData(JSON.parseObject(JSON.toJSONString(info)));
				T809Message t809Message = msgUtil.getT809Message(4608, platformParam.getCenterId(),
						vehicleInfo);
				t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
			}
			// The store is cleared only after every entry has been sent; an exception mid-loop
			// skips the clear and leaves the entries in place.
			exchangeManager.clear();
		} catch (Exception ex) {
			logger.error("补发消息信息请求异常:{}", ex.getMessage());
		}
	}
}
