/*
 * Keeps per-platform T809 link state in two static maps of ChannelInfo, one for main links and one
 * for branch links, keyed by platform ID and shared by every instance. The create and success
 * methods record a new Netty channel, closing an older one whose remote address differs. The
 * invalidate methods close a link: a type below 9 with a live channel only closes it and keeps the
 * entry, while a type of 9 or more, or no channel, removes the entry and logs the reason.
 * T809Manager supplies the platform parameters that gate every lookup and receives status updates
 * and channel-to-platform removals.
 */
package com.zw.eureka809.manager;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.queue.T809MessageQueue;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChannelManager {

    private static final Logger log = LoggerFactory.getLogger(ChannelManager.class);

    @Autowired
    private T809Manager t809Manager;

    /**
     * 平台ID 链路信息
     */
    private static Map<String, ChannelInfo> PLATFORM_MAIN_CHANNEL_INFO = new ConcurrentHashMap<>();
    private static Map<String, ChannelInfo> PLATFORM_BRANCH_CHANNEL_INFO = new ConcurrentHashMap<>();


    /**
     * Put-if-absent for the main map: returns false without replacing when the platform ID is
     * already present; synchronized so two callers cannot both add the same ID, though the other
     * methods write the map without this lock.
     */
    public synchronized boolean addMainChannelInfo(T809PlatformParam platformParam) {
        if (PLATFORM_MAIN_CHANNEL_INFO.containsKey(platformParam.getId()))
            return Boolean.FALSE;
        ChannelInfo info = new ChannelInfo(platformParam);
        PLATFORM_MAIN_CHANNEL_INFO.put(info.getPlatformId(), info);
        return Boolean.TRUE;
    }

    /**
     * Same put-if-absent rule as addMainChannelInfo, applied to the branch map.
     */
    public synchronized boolean addBranchChannelInfo(T809PlatformParam platformParam) {
        if (PLATFORM_BRANCH_CHANNEL_INFO.containsKey(platformParam.getId()))
            return Boolean.FALSE;
        ChannelInfo info = new ChannelInfo(platformParam);
        PLATFORM_BRANCH_CHANNEL_INFO.put(info.getPlatformId(), info);
        return Boolean.TRUE;
    }


    /**
     * Returns null when T809Manager has no parameters for the platform; otherwise the stored entry
     * or, when none is stored, a fresh ChannelInfo built from the parameters that is not put into
     * the map, so changes to it persist only if the caller stores it.
     */
    public ChannelInfo getMainChannelInfo(String platformId) {
        T809PlatformParam platformParam = t809Manager.getT809PlatformParamByPlateId(platformId);
        if (Objects.isNull(platformParam))
            return null;
        return PLATFORM_MAIN_CHANNEL_INFO.getOrDefault(platformId, new ChannelInfo(platformParam));
    }

    /**
     * 绑定新通道，地址不同的旧通道将被关闭
     */
    public Boolean createMainChannel(String platformId, Channel channel) {
        ChannelInfo info = getMainChannelInfo(platformId);
        if (Objects.isNull(info)) {
            return Boolean.FALSE;
        }

        // The old channel is closed only when its remote address differs; a reconnect from the
        // same address just replaces the reference without closing anything.
        if (Objects.nonNull(info.getChannel()) && !Objects.equals(info.getChannel().remoteAddress().toString(), channel.remoteAddress().toString())) {
            PLATFORM_MAIN_CHANNEL_INFO.remove(platformId);
            info.getChannel().close();
        }

        // Clears close type and verify code and sets success time to 0; successMainChannel later
        // sets the success time.
        info.setChannel(channel);
        info.setCloseType(0);
        info.setVerifyCode(0);
        info.setSuccessTime(0L);
        PLATFORM_MAIN_CHANNEL_INFO.put(platformId, info);
        return Boolean.TRUE;
    }

    /**
     * 仅刷新链路时间，不替换通道
     */
    public Boolean createMainChannel(String platformId) {
        ChannelInfo info = getMainChannelInfo(platformId);
        if (Objects.isNull(info)) {
            return Boolean.FALSE;
        }
        info.setCloseType(0);
        info.setVerifyCode(0);
        info.setLinkTime(SystemTimeClock.nowSecondTimestamp());
        info.setSuccessTime(0L);
        PLATFORM_MAIN_CHANNEL_INFO.put(platformId, info);
        return Boolean.TRUE;
    }

    /**
     * 主链路注册成功，将更新成功时间，地址不同的旧链路将移除
     */
    public Boolean successMainChannel(String platformId, Channel channel, Integer verifyCode) {
        ChannelInfo info = getMainChannelInfo(platformId);
        if (Objects.isNull(info))
            return Boolean.FALSE;
        if (Objects.nonNull(info.getChannel())) {
            // Differing addresses mean a second connection for the same platform: the old one is
            // removed from the map and from T809Manager's channel lookup, then closed, and the new
            // channel is kept.
            String oldAddress = info.getChannel().remoteAddress().toString();
            String nowAddress = channel.remoteAddress().toString();
            if (!Objects.equals(oldAddress, nowAddress)) {
                log.error("{}-已存在主链路链路:{} 将自动关闭连接,保留新链路:{}",
                        platformId, oldAddress, nowAddress);
                PLATFORM_MAIN_CHANNEL_INFO.remove(platformId);
                t809Manager.removeChannelToPlatformId(info.getChannel());
                info.getChannel().close();
            }
        }

        info.setChannel(channel);
        info.setCloseType(0);
        info.setVerifyCode(verifyCode);
        // Success time is the registration moment in seconds, stored alongside the verify code
        // passed in.
        info.setSuccessTime(SystemTimeClock.nowSecondTimestamp());
        PLATFORM_MAIN_CHANNEL_INFO.put(platformId, info);
        return Boolean.TRUE;
    }

    /**
     * Branch counterpart of successMainChannel with the same address check and replacement, but no
     * verify code is stored.
     */
    public Boolean successBranchChannel(String platformId, Channel channel) {
        ChannelInfo info = getBranchChannelInfo(platformId);
        if (Objects.isNull(info)) {
            return Boolean.FALSE;
        }

        if (Objects.nonNull(info.getChannel())) {
            String oldAddress = info.getChannel().remoteAddress().toString();
            String nowAddress = channel.remoteAddress().toString();
            if (!Objects.equals(oldAddress, nowAddress)) {
                log.error("{}-已存在从链路链路:{} 将自动关闭连接,保留新链路:{}",
                        platformId, oldAddress, nowAddress);
                PLATFORM_BRANCH_CHANNEL_INFO.remove(platformId);
                t809Manager.removeChannelToPlatformId(info.getChannel());
                info.getChannel().close();
            }
        }
        info.setChannel(channel);
        info.setCloseType(0);
        info.setSuccessTime(SystemTimeClock.nowSecondTimestamp());
        PLATFORM_BRANCH_CHANNEL_INFO.put(platformId, info);
        return Boolean.TRUE;
    }

    public ChannelInfo getBranchChannelInfo(String platformId) {
        T809PlatformParam platformParam = t809Manager.getT809PlatformParamByPlateId(platformId);
        if (Objects.isNull(platformParam))
            return null;
        return PLATFORM_BRANCH_CHANNEL_INFO.getOrDefault(platformId, new ChannelInfo(platformParam));
    }

    /**
     * Branch close is notified and branch status set to 0 before the entry lookup, so both happen
     * even when platform parameters are missing and the method returns false.
     */
    public boolean invalidateBranchChannel(String platformId, int type) {

        t809Manager.noticeBranchClose(platformId);
        t809Manager.updateBranchStatus(platformId, 0, Boolean.TRUE);


        ChannelInfo info = getBranchChannelInfo(platformId);
        if (Objects.isNull(info)) {
            return Boolean.FALSE;
        }

        // For a stored entry, a type below 9 with a live channel records close time and type,
        // closes the channel and returns true with the entry still mapped; otherwise control falls
        // through to removal. For example type 2 closes the channel, and a later call with type 9
        // removes the entry and logs the reason for close type 2.
        if (type < 9) {
            getBranchChannelInfo(platformId).setCloseTime(SystemTimeClock.nowSecondTimestamp());
            getBranchChannelInfo(platformId).setCloseType(type);
            if (Objects.nonNull(info.getChannel())) {
                info.getChannel().close();
                return Boolean.TRUE;
            }
        }

        t809Manager.removeChannelToPlatformId(info.getChannel());
        PLATFORM_BRANCH_CHANNEL_INFO.remove(platformId);
        // The reason comes from the close type stored on the entry, not from the type argument;
        // unknown values keep the default text.
        T809PlatformParam platform = t809Manager.getT809PlatformParamByPlateId(platformId);
        if (Objects.nonNull(platform)) {
            String reason = "异常链路关闭。";
            switch (info.getCloseType()) {
                case 1:
                    reason = "平台停用转发服务";
                    break;
                case 2:
                    reason = "平台通知断开从链路";
                    break;
                case 3:
                    reason = "平台转发服务已停止，断开链路";
                    break;
                case 4:
                    reason = "上级平台注销从链路请求，断开链路";
                    break;
                default:
                    break;
            }
            String channelAddress = "";
            if (Objects.nonNull(info.getChannel()))
                channelAddress = info.getChannel().remoteAddress().toString();
            int waitCount = T809MessageQueue.getQueueNewCount(platformId);
            log.error("{}-从链路关闭连接:{},{}|{};待发送数据:{};reason:{}",
                    platform.getPlatformName(), channelAddress, platformId, info.getCenterId(), waitCount, reason);

        }
        return Boolean.TRUE;
    }

    /**
     * Sweeps both maps, removing an entry and closing its channel when T809Manager no longer
     * returns platform info for it, or when it has a close type set and was closed more than 30
     * seconds ago, e.g. closed at 100 and checked at 131. Removing from a ConcurrentHashMap while
     * streaming its values is allowed, since its iterators do not throw on concurrent change.
     */
    private void selfCheck() {
        long nowTime = SystemTimeClock.nowSecondTimestamp();
        PLATFORM_MAIN_CHANNEL_INFO.values().stream().forEach(info -> {
            T809PlatformParam platformParam = t809Manager.getPlatformInfoByPlateId(info.getPlatformId());
            if (Objects.isNull(platformParam)) {
                PLATFORM_MAIN_CHANNEL_INFO.remove(info.getPlatformId());
                if (Objects.nonNull(info.getChannel())) {
                    info.getChannel().close();
                }
                return;
            }
            if (info.getCloseType() > 0) {
                if (nowTime - info.getCloseTime() > 30) {
                    PLATFORM_MAIN_CHANNEL_INFO.remove(info.getPlatformId());
                    if (Objects.nonNull(info.getChannel())) {
                        info.getChannel().close();
                    }
                    return;
                }
            }
        });

        PLATFORM_BRANCH_CHANNEL_INFO.values().stream().forEach(info -> {
            T809PlatformParam platformParam = t809Manager.getPlatformInfoByPlateId(info.getPlatformId(), 2);
            if (Objects.isNull(platformParam)) {
                PLATFORM_BRANCH_CHANNEL_INFO.remove(info.getPlatformId());
                if (Objects.nonNull(info.getChannel())) {
                    info.getChannel().close();
                }
                return;
            }
            if (info.getCloseType() > 0) {
                if (nowTime - info.getCloseTime() > 30) {
                    PLATFORM_BRANCH_CHANNEL_INFO.remove(info.getPlatformId());
                    if (Objects.nonNull(info.getChannel())) {
                        info.getChannel().close();
                    }
                    return;
                }
            }
        });

    }

    /**
     * The send status that ConsumerThread also turns off is cleared first, before any lookup or
     * close.
     */
    public boolean invalidateMainChannel(String platformId, int type) {
        PublicVariable.closeT809SendStatus(platformId);

        T809PlatformParam platform = t809Manager.getT809PlatformParamByPlateId(platformId);
        // When the platform is gone the entry is dropped and main status reset without closing any
        // channel.
        if (Objects.isNull(platform)) {
            //平台信息已不存在
            PLATFORM_MAIN_CHANNEL_INFO.remove(platformId);
            t809Manager.updateMainStatus(platformId, 0, Boolean.TRUE);
            return Boolean.TRUE;
        }
        // Statuses 2 to 5 (login refused) are kept; every other status is reset to 0.
        switch (platform.getMainStatus()) {
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                t809Manager.updateMainStatus(platformId, 0, Boolean.TRUE);
                break;
        }


        ChannelInfo info = getMainChannelInfo(platformId);
        if (Objects.isNull(info)) {
            return Boolean.FALSE;
        }
        if (type < 9) {//表明是内部自行关闭则需保留内部数据
            getMainChannelInfo(platformId).setCloseTime(SystemTimeClock.nowSecondTimestamp());
            getMainChannelInfo(platformId).setCloseType(type);
            // Same keep-or-remove rule as invalidateBranchChannel: only a live channel with type
            // below 9 returns here.
            if (Objects.nonNull(info.getChannel())) {
                info.getChannel().close();
                return Boolean.TRUE;
            }
        }

        t809Manager.removeChannelToPlatformId(info.getChannel());
        PLATFORM_MAIN_CHANNEL_INFO.remove(platformId);
        String reason = "异常链路关闭，稍后自动连接。";
        // Close types 1 and 2 also reset the main client status and main status to 0; type 3 and
        // other values only change the logged reason.
        switch (info.getCloseType()) {
            case 1:
                reason = "平台停用转发服务";
                t809Manager.updateMainClientStatus(platformId, 0);
                t809Manager.updateMainStatus(platformId, 0, Boolean.TRUE);
                break;

            case 2:
                reason = "平台注销主链路";
                t809Manager.updateMainClientStatus(platformId, 0);
                t809Manager.updateMainStatus(platformId, 0, Boolean.TRUE);
                break;
            case 3:
                reason = "程序内部自动关闭链路";
                break;
            default:
                break;


        }
        String channelAddress = "";
        if (Objects.nonNull(info.getChannel()))
            channelAddress = info.getChannel().remoteAddress().toString();
        int waitCount = T809MessageQueue.getQueueNewCount(platformId);
        log.error("{}-主链路关闭连接:{},{}|{};待发送数据:{};reason:{}",
                platform.getPlatformName(), channelAddress, platformId, info.getCenterId(), waitCount, reason);
        return Boolean.TRUE;
    }

    /**
     * Returns false only when a branch entry exists with close type 0 and a channel set; a missing
     * platform, a set close type or no channel all give true.
     */
    public boolean checkBranchStatus(String platformId) {
        ChannelInfo channelInfo = getBranchChannelInfo(platformId);
        if (!Objects.isNull(channelInfo)) {
            if (channelInfo.getCloseType() > 0 || Objects.isNull(channelInfo.getChannel())) {
            } else {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
