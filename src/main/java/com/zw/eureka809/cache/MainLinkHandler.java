package com.zw.eureka809.cache;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.T809Login;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.domain.PlatformInfo;
import com.zw.eureka809.manager.ChannelManager;
import com.zw.eureka809.manager.T809Manager;

import io.netty.channel.Channel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description: 主链路处理
 */
@Component
public class MainLinkHandler {

	private static final Logger log = LoggerFactory.getLogger(MainLinkHandler.class);

	@Autowired
	private T809Manager t809Manager;

	@Autowired
	private ChannelManager channelManager;

	@Autowired
	private MsgUtil msgUtil;

	/**
	 * 更新平台主链路状态
	 * 
	 * @param platformId
	 * @param status
	 * @throws Exception
	 */
	public void mainFailStatus(String platformId, int status) throws Exception {

		// 停止推送
		PublicVariable.closeT809SendStatus(platformId);

		// Sending is switched off before the lookup, so even an unknown platform id stops pushing
		// data; with no stored parameters nothing else is updated.
		T809PlatformParam platformParam = t809Manager.getT809PlatformParamByPlateId(platformId);
		if (Objects.isNull(platformParam)) {
			return;
		}

		// 消息本地断开通知
		t809Manager.t809UpDisconnectInform(platformParam, 1);

		// 更新平台状态
		switch (status) {
		// Statuses 2 to 5 also reset the main-client flag and record the status itself; status 8
		// and every other value only invalidate the cached channel, with reason 9 or 3.
		case 2:
		case 3:
		case 4:
		case 5:
			t809Manager.updateMainClientStatus(platformId, 0);
			t809Manager.updateMainStatus(platformId, status, Boolean.TRUE);
			channelManager.invalidateMainChannel(platformId, 5);
			break;
		case 8:
			channelManager.invalidateMainChannel(platformId, 9);
			break;
		default:
			channelManager.invalidateMainChannel(platformId, 3);
			break;
		}
	}

	/**
	 * 心跳保持
	 * 
	 * @param channel
	 * @param entity
	 */
	public void heart(Channel channel, PlatformInfo entity) {

		// 如果当前链路和连接链路一致
		ChannelInfo channelInfo = channelManager.getMainChannelInfo(entity.getPlatformId());
		// A heartbeat is sent only on the channel registered for this platform's main link; a
		// missing record, a null channel or a different channel closes this connection instead.
		if (Objects.isNull(channelInfo) || Objects.isNull(channelInfo.getChannel())
				|| !Objects.equals(channel, channelInfo.getChannel())) {
			log.error("平台:{}|{}主链路未正常连接或连接通道不一致,关闭链路:{}", entity.getPlatformId(), entity.getCenterId(),
					channel.localAddress().toString());
			channel.close();
			return;
		}

		// 主链路发来的心跳，回复心跳消息
		T809Message t809Message = msgUtil.getT809Message(4101, entity.getCenterId());
		t809Message.getMsgHead().setPlatId(entity.getPlatformId());
		channel.writeAndFlush(t809Message);
	}

	/**
	 * 登录
	 * 
	 * @param channel
	 * @param entity
	 */
	public void login(Channel channel, PlatformInfo entity) {
		try {
			// 更新主链路通道失败，断开登录
			if (!t809Manager.updateMainChannel(entity.getPlatformId(), channel)) {
				channel.close();
				return;
			}

			// 回复中心主链路登录信息
			Integer centerId = entity.getCenterId();

			// The login request carries the platform's center id and credentials, and this service's
			// branch-link server address for the superior platform to connect back to.
			T809Login login = new T809Login();
			login.setDownLinkIp(entity.getHost());
			login.setDownLinkPort(entity.getPort());
			login.setMsgGnsscenterid(centerId);
			login.setUserID(entity.getUserName());
			login.setPassword(entity.getPassword());

			T809Message t809Message = msgUtil.getT809Message(4097, centerId, login);
			t809Message.getMsgHead().setPlatId(entity.getPlatformId());
			channel.writeAndFlush(t809Message);
		} catch (Exception ex) {
			// Failures are only logged; the channel stays open and the caller sees no exception.
			log.error("主链路登录异常:{}", ex.getMessage(), ex);
		}
	}

}
