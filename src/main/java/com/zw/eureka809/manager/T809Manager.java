/*
 * Keeps the cached configuration and link state of each 809 platform and drives its main link,
 * branch link and message flow. Lookups go through PLATFORM_INFO_CACHE, which loads from
 * T809SettingDao on a miss and also caches platforms the database does not have. Start, stop and
 * login steps move the main status (10 connecting, 11 awaiting login, 1 normal) and the client
 * status (0 closed, 1 open, 2 paused), write both to the database, and report changes through
 * FeginClient. Outgoing messages go straight to the Netty channel when it is writable, or back
 * onto T809MessageQueue when it is not. Side maps tie remote addresses and host/center ids to
 * platform ids.
 */
package com.zw.eureka809.manager;

import cn.hutool.core.collection.ConcurrentHashSet;

import com.alibaba.fastjson.JSON;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zw.common.domain.instruct.DeviceInstruct;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t809.PlatformStatusInfoVto;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchClose;
import com.zw.common.domain.t809.body.MainLogout;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.executor.TCPClientExecutor;
import com.zw.common.kafka.config.KafkaConfig;
import com.zw.common.kafka.queue.KafkaProducerQueue;
import com.zw.common.paasenum.MessageSendTypeEnum;
import com.zw.common.status.F3Status;
import com.zw.common.status.F3StatusRecorder;
import com.zw.common.status.ForwardType;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.F3ExecutorPoolCom;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.config.SlaveConfig;
import com.zw.eureka809.dao.T809SettingDao;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.domain.PlatformInfo;
import com.zw.eureka809.domain.ReUpGpsInfo;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.handle.kafka.PlatformMessageHandle;
import com.zw.eureka809.handle.t809.T809ClientMessageHandler;
import com.zw.eureka809.kafka.ConsumerThread;
import com.zw.eureka809.protocol.coder.factory.T809ClientHandler;
import com.zw.eureka809.protocol.coder.factory.T809DataDecoder;
import com.zw.eureka809.protocol.coder.factory.T809DataEncoder;
import com.zw.eureka809.queue.T809MessageQueue;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 类说明 809平台信息管理类,负责809管理类
 * 链路状态(主从链路状态  11.等待登录 10.链路连接,1.链路正常,2.主链路锁定,3.服务端停止,4不存在用户,5用户被锁定)
 * </p>
 */
@Component
public class T809Manager extends Manager {
    private static final Logger log = LoggerFactory.getLogger(T809Manager.class);

    @Autowired
    private KafkaProducerQueue producerQueue;

    @Autowired
    private PlatformMessageHandle handle;

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    @Autowired
    private ChannelManager channelManager;

    /**
     * 平台信息缓存
     */
    private final Map<String, T809PlatForm> PLATFORM_INFO_CACHE = new ConcurrentHashMap<>();

    /**
     * 通道与平台的对应缓存
     * key 通道远程地址  value平台的唯一标识。
     */
    private LoadingCache<String, String> CHANNEL_TO_PLATFORM_CACHE;


    /**
     * 创建缓存加载类
     */
    private String createExpensiveGraph(String key) {
        return "";
    }

    /**
     * 缓存平台连接集合ip:centerId(或centerId),platId
     */
    private static final Map<String, String> PLATFORM_HOST_CENTER_CACHE = new ConcurrentHashMap<>();

    /**
     * 缓存补传消息处理状态
     */
    private static final Set<String> REISSUE_MESSAGE_STATUS = new ConcurrentHashSet<>();

    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private MainLinkHandler mainLinkHandler;

    @Autowired
    private SystemCache systemCache;

    @Autowired
    private FeginClient feginClient;

    @Autowired
    private T809ClientMessageHandler clientMessageHandler;

    @Autowired
    private T809SettingDao t809SettingDao;

    @Autowired
    private SlaveConfig slaveConfig;

    @Autowired
    private KafkaConfig kafkaConfig;

    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;

    @Autowired
    private ReUpGpsInfoManager reUpGpsInfoManager;


    @Autowired
    private F3StatusRecorder f3StatusRecorder;

    /**
     * 平台阻塞时间
     */
    private static final Map<String, Long> PLATFORM_BLOCKING_TIME = new ConcurrentHashMap<>();

    /**
     * 获取所有平台
     */
    public List<T809PlatForm> getAllPlatformList() {
        // Keeps only platforms that have parameters, are not stopped, and whose main client status
        // is 1 (open). Cached empty markers and paused or closed platforms are left out.
        List<T809PlatForm> t809PlatFormList = new ArrayList<>();
        PLATFORM_INFO_CACHE.values().forEach(value -> {
            if (Objects.nonNull(value.getPlatformParam()) && !value.getPlatformParam().isStopMain() &&
                    Objects.equals(value.getPlatformParam().getMainClient(),1)) {
                t809PlatFormList.add(value);
            }
        });
        return t809PlatFormList;
    }

    /**
     * 获取所有平台Id
     */
    public List<String> getAllPlatformIdList() {
        List<String> platformIdList = new ArrayList<>();
        getAllPlatformList().forEach(value -> platformIdList.add(value.getPlatformParam().getId()));
        return platformIdList;
    }

    public void  removeChannelToPlatformId(Channel channel){
        if (Objects.isNull(channel) || Objects.isNull(channel.remoteAddress())){
            return;
        }
        CHANNEL_TO_PLATFORM_CACHE.invalidate(channel.remoteAddress().toString());
    }


    /**
     * Resends buffered position reports as 0x1200 messages once the main link can take traffic.
     * Runs only if the newest buffered report is at most 3 seconds old. For example, lastTime 100
     * and nowTime 103 gives 3 and the batch is sent, while nowTime 104 gives 4 and it returns.
     */
    public void toQueueT809UpExgMsgHistoryLocation(String plateId) {
        try {
            T809PlatformParam platformParam = this.getPlatformInfoByPlateId(plateId);
            if (!this.isSendMessageToMainChannel(plateId) || Objects.isNull(platformParam)) {
                return;
            }
            long nowTime = SystemTimeClock.nowSecondTimestamp();
            long lastTime = reUpGpsInfoManager.getLastTimeByPlateId(plateId);
            if (nowTime - lastTime > 3) {
                //最后一条补传消息距当前时间超过3秒则不处理
                return;
            }
            Map<String, ReUpGpsInfo> infoMap = reUpGpsInfoManager.getReInfo(plateId);
            // The buffer is cleared before sending, so each entry is taken once. Entries with no
            // GPS data, or that throw while being built, are dropped rather than kept for a later
            // call.
            reUpGpsInfoManager.clear(plateId);
            if (Objects.isNull(infoMap) || infoMap.keySet().isEmpty()) {
                return;
            }
            // The try inside the loop means one bad entry is logged and skipped without stopping
            // the rest of the batch.
            infoMap.keySet().forEach(infoId -> {
                try {
                    ReUpGpsInfo reUpGpsInfo = infoMap.get(infoId);
                    ReGpsInfo reGpsInfo = reUpGpsInfo.getGpsInfoList();
                    if (Objects.nonNull(reGpsInfo)) {
                        MainVehicleInfo vehicleInfo = new MainVehicleInfo();
                        vehicleInfo.setVehicleNo(reUpGpsInfo.getVehicleNo());
                        vehicleInfo.setVehicleColor(reUpGpsInfo.getVehicleColor());
                        vehicleInfo.setDataType(reUpGpsInfo.getDataType());
                        // The GPS object goes through a JSON round trip, so the message body holds
                        // a parsed JSON object and not the ReGpsInfo instance.
                        vehicleInfo.setData(JSON.parseObject(JSON.toJSONString(reGpsInfo)));
                        T809Message t809Message = msgUtil.getT809Message(0x1200, vehicleInfo);
                        t809Message.getMsgHead().setPlatId(plateId);
                        t809Message.getMsgHead().setMsgGNSSCenterId(platformParam.getCenterId());
                        t809Message.getMsgHead().setProtocolType(platformParam.getProtocolType());
                        // Goes through the queue, not straight to the channel, with the header
                        // filled from the platform's own center id and protocol type.
                        T809MessageQueue.sendMsg(t809Message);
                    }

                } catch (Exception ex1) {
                    log.error("组装补传809消息异常:{}", ex1.getMessage(), ex1);
                }

            });
        } catch (Exception ex) {
            log.error("组装补传809消息异常:{}", ex.getMessage(), ex);
        }

    }

    /**
     * 查找链路中是否存在链路，存在则返回,直接从缓存中获取,不管正常还是异常
     */
    public T809PlatformParam getT809PlatformParamByPlateId(String plateId) {
        if (StringUtils.isBlank(plateId)) {
            return null;
        }
        T809PlatForm t809PlatForm = this.getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(t809PlatForm)) {
            return null;
        }
        return t809PlatForm.getPlatformParam();
    }

    /**
     * 按链路类型获取平台信息，linkType大于1时只校验服务状态。
     */
    public T809PlatformParam getPlatformInfoByPlateId(String plateId, int linkType) {
        if (StringUtils.isBlank(plateId)) {
            return null;
        }
        T809PlatForm t809PlatForm = this.getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(t809PlatForm)) {
            log.info("平台:{},未找到平台绑定关系", plateId);
            return null;
        }
        T809PlatformParam info = t809PlatForm.getPlatformParam();
        if (Objects.isNull(t809PlatForm.getPlatformParam())) {
            log.info("平台:{},未找到平台绑定关系", plateId);
            // Here info is null, so this returns null after logging.
            return info;
        }
        if (linkType > 1) {
            if (Objects.equals(info.getServerStatus(), 0)) {
                return null;
            }
            return info;
        }
        if (info.isStopMain()) {
            log.info("平台:{}|{}|{},主链路服务已暂停服务.", plateId, info.getPlatformName(), info.getCenterId());
            // Dropping the entry makes the next lookup reload from the database. A platform
            // restarted there is picked up without an explicit refresh.
            PLATFORM_INFO_CACHE.remove(plateId);
            return null;
        }
        if (Objects.equals(info.getMainClient(), 2)) {
            log.info("平台:{}|{}|{},主链路服务正在暂停服务中.", plateId, info.getPlatformName(), info.getCenterId());
            return null;
        }
        return info;
    }

    /**
     * Main-link view of a platform: null for blank or unknown ids, for stopped platforms (whose
     * cache entry is also evicted), and for main client status 2 (paused). Most send and link
     * paths use it as their gate.
     */
    public T809PlatformParam getPlatformInfoByPlateId(String plateId) {
        if (StringUtils.isBlank(plateId)) {
            return null;
        }
        T809PlatForm t809PlatForm = this.getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(t809PlatForm)) {
            log.info("平台:{},未找到平台绑定关系", plateId);
            return null;
        }
        T809PlatformParam info = t809PlatForm.getPlatformParam();
        if (Objects.isNull(t809PlatForm.getPlatformParam())) {
            log.info("平台:{},未找到平台绑定关系", plateId);
            return info;
        }
        if (info.isStopMain()) {
            log.info("平台:{}|{}|{},主链路服务已暂停服务.", plateId, info.getPlatformName(), info.getCenterId());
            PLATFORM_INFO_CACHE.remove(plateId);
            return null;
        }
        if (Objects.equals(info.getMainClient(), 2)) {
            log.info("平台:{}|{}|{},主链路服务正在暂停服务中.", plateId, info.getPlatformName(), info.getCenterId());
            return null;
        }
        return info;
    }

    /**
     * Marks the service open in the database, then reloads with isRefreshDB TRUE, so the cached
     * copy reflects the new settings and not a stale or empty entry. serverStatus is then forced
     * to 1 in the cache.
     */
    public void startT809Server(String platId) {
        try {
            t809SettingDao.updateOpenService(platId);
            T809PlatForm platForm = this.getT809PlatFormByPlatId(platId, Boolean.TRUE);
            if (Objects.isNull(platForm)) {
                return;
            }
            platForm.getPlatformParam().setServerStatus(1);
            PLATFORM_INFO_CACHE.put(platId, platForm);
            feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platId));
        } catch (Exception ex) {
            log.error("开启809异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 根据平台Id获取平台消息
     * 优先缓存，
     */
    public T809PlatForm getT809PlatFormByPlatId(String platId) {
        return this.getT809PlatFormByPlatId(platId, Boolean.FALSE);
    }

    /**
     * 根据平台Id获取平台消息
     * 优先缓存，
     * {isRefreshDB} 是否强制从数据库中获取配置信息
     */
    public T809PlatForm getT809PlatFormByPlatId(String platId, Boolean isRefreshDB) {
        if (StringUtils.isBlank(platId)) {
            return null;
        }
        //不需要强制从数据库刷新且缓存已经存在时，直接从缓存中获取，空平台返回null。
        if (!isRefreshDB) {
            T809PlatForm t809PlatForm = PLATFORM_INFO_CACHE.get(platId);
            if (Objects.nonNull(t809PlatForm)) {
                if (!t809PlatForm.isEmptyPlatform()) {
                    return t809PlatForm;
                } else {
                    return null;
                }
            }
        }
        try {
            List<T809PlatformParam> platformParamList = t809SettingDao.getPlatform(platId, null);
            if (CollectionUtils.isEmpty(platformParamList)) {
                PLATFORM_INFO_CACHE.put(platId, new T809PlatForm(Boolean.TRUE));
                return null;
            }
            // Only the first row is used when the query returns several.
            this.putT809PlatformParam(platformParamList.get(0));
        } catch (Exception e) {
            log.error("{}-加载数据库数据异常", platId, e);
            return null;
        }
        // Read back from the cache because putT809PlatformParam stores the platform there. If that
        // put failed inside its own try, this can still return null.
        return PLATFORM_INFO_CACHE.get(platId);
    }

    /**
     * 关闭809服务后的所有链路(主链路,所有从链路),需要更新数据库状态
     */
    public void closeT809Server(String platId) {
        // The steps run in order: stop the send pool, drop both links with close type 1, reset the
        // database status, remove host mappings, set client status 0, then purge queued messages.
        // updateMainClientStatus reads PLATFORM_INFO_CACHE, so it must run before the finally
        // block removes the entry.
        try {
            //关闭消息池
            PublicVariable.closeT809SendStatus(platId);
            channelManager.invalidateMainChannel(platId, 1);
            channelManager.invalidateBranchChannel(platId, 1);
            t809SettingDao.updateAllStatus(platId);
            this.invalidateHostClientCache(platId);
            this.updateMainClientStatus(platId, 0);
            T809MessageQueue.invalidateMessageByPlatformId(platId);
        } catch (Exception ex) {
            log.error("关闭服务[{}]异常:{}", platId, ex.getMessage(), ex);
        } finally {
            // Runs even if a step above throws, so the platform always leaves the cache and a
            // status message is always sent.
            PLATFORM_INFO_CACHE.remove(platId);
            feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platId));
        }
    }

    /**
     * 开启kafka消费线程，向809平台发送消息
     */
    public void openT809KafkaThread(String plateId, int centerId, Boolean isInitLocationCount) {
        try {
            if (!T809MessageQueue.isAllowGetKafka(plateId)) {
                return;
            }
            //关闭消息池
            PublicVariable.closeT809SendStatus(plateId);
            TimeUnit.SECONDS.sleep(3);
            if (isInitLocationCount) {
                SystemCache.initLocationCount(plateId);
            }
            PublicVariable.addGetkafkaStatusWork(plateId);
            // The name embeds the platform id, center id and a timestamp, and also serves as the
            // task name in the executor pool.
            String runnableName = String.format("GET_KAFKA_T809_%s_%s_%s", plateId, centerId,
                    DateTimeUtil.getNowTimeToyymmddhhmmss());
            ConsumerThread consumerThread = new ConsumerThread(kafkaConfig, plateId, handle, runnableName);
            f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(runnableName, consumerThread);
            log.info("线程:{} 开启,开始获取kafka消费数据", runnableName);
        } catch (Exception ex) {
            log.error("开启809({})发送消息信息异常:{}", plateId, ex.getMessage(), ex);
        }
    }

    /**
     * 通过平台信息或平台中心ID获取平台ID
     */
    public String getPlatformIdByHostAndCenterId(String host, Integer centerId) {
        String key = host + ":" + centerId;
        return PLATFORM_HOST_CENTER_CACHE.getOrDefault(key,
                PLATFORM_HOST_CENTER_CACHE.getOrDefault(String.valueOf(centerId), ""));
    }


    /**
     * 创建主链路连接关系,仅做链路连接记录
     */
    public boolean createMainLinking(String plateId) {
        T809PlatformParam platformParam = this.getPlatformInfoByPlateId(plateId);
        if (Objects.isNull(platformParam)) {
            return Boolean.FALSE;
        }
        channelManager.createMainChannel(plateId);
        this.updateMainStatus(plateId, 11, Boolean.TRUE);
        return Boolean.TRUE;
    }

    /**
     * 更新主链路通道关系,仅更新通道，但不算做登录成功，仅算连接成功。
     */
    public boolean updateMainChannel(String plateId, Channel channel) {
        T809PlatformParam platformParam = this.getPlatformInfoByPlateId(plateId);
        if (Objects.isNull(platformParam)) {
            return Boolean.FALSE;
        }
        //通道加入主链路集合中，成功后记录通道与平台的关系.
        if (channelManager.createMainChannel(plateId, channel)) {
            this.setPlateChannel(channel.remoteAddress().toString(), plateId);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    /**
     * 主链路连接关系登录成功后，需要调用改方法，表示此链路已经成功登录。
     * {plateId}平台Id
     * {channel}链路信息
     * {verifyCode} 对应身份验证编码
     */
    public void loginSuccess(String plateId, Channel channel, Integer verifyCode) {
        // If the platform has been stopped or paused since the connection began, the channel is
        // closed instead of being marked as logged in.
        T809PlatformParam platformParam = this.getPlatformInfoByPlateId(plateId);
        if (Objects.isNull(platformParam)) {
            channel.close();
            return;
        }
        channelManager.successMainChannel(plateId, channel, verifyCode);
        this.updateMainStatus(plateId, 1, Boolean.TRUE);
    }

    /**
     * 上报平台状态信息，链路连接和链路断开
     */
    public void noticePlatformStatusInfo(T809PlatformParam platformInfo, int linkType, int linkStatus) {
        PlatformStatusInfoVto statusVto = new PlatformStatusInfoVto();
        statusVto.setLinkStatus(linkStatus);
        statusVto.setLinkType(linkType);
        statusVto.setPlatformId(platformInfo.getId());
        statusVto.setPlatformName(platformInfo.getPlatformName());
        MsgDesc desc = new MsgDesc();
        desc.setMonitorId("jtt_809_link_status_temp_monitor_id");
        desc.setT809PlatId(platformInfo.getId());
        desc.setSendType(MessageSendTypeEnum.TO_FLINK.value);
        desc.setMsgID(49161);
        Message message = new Message();
        T808Message t808Message = new T808Message();
        t808Message.setMsgBody(statusVto);
        T808MsgHead msgHead = new T808MsgHead();
        msgHead.setMsgID(49161);
        t808Message.setMsgHead(msgHead);
        message.setDesc(desc);
        message.setData(t808Message);
        feginClient.sendMessage(message);
    }

    /**
     * 启动主连接信息
     */
    public synchronized void startT809Main(String plateId) {
        // Synchronized with startT809Client, so two calls for the same instance cannot create
        // overlapping main connections. It looks the platform up without the stop or pause checks,
        // so a paused platform can be restarted.
        try {
            T809PlatformParam platformParam = this.getT809PlatformParamByPlateId(plateId);
            if (Objects.isNull(platformParam)) {
                return;
            }
            //调整主链路状态
            this.updateMainStatus(plateId, 10, Boolean.TRUE);
            //调整链路连接状态
            this.updateMainClientStatus(plateId, 1);
            //添加主链路连接信息
            if (!channelManager.addMainChannelInfo(platformParam)) {
                return;
            }
            //是否允许链路再次连接
            if (this.isAllowMainLink(plateId)) {
                this.startT809Client(platformParam);
            }
        } catch (Exception ex) {
            log.error("开启809异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 停止和平台的主连接服务，主链路客户端状态改为暂停。
     * {plateId} 平台Id
     */
    public void stopT809Main(String plateId) {
        // The logout (0x1003) is sent first, while the main channel still exists. It is then
        // closed with close type 2, and client status 2 lets startT809Main bring the platform back
        // later.
        try {
            this.t809UpDisconnectReq(plateId);
            PublicVariable.closeT809SendStatus(plateId);
            channelManager.invalidateMainChannel(plateId, 2);
            //主链路暂停状态，支持再次启动
            this.updateMainClientStatus(plateId, 2);
        } catch (Exception ex) {
            log.error("停止809异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 修改主链路连接状态
     * platformId 平台Id
     * status 链路状态
     */
    public void updateMainStatus(String platformId, Integer status, boolean isNoticeStatus) {
        // The database is always updated. A report is sent and the cache is changed only when the
        // platform is known and the status actually differs from the cached one, so repeating a
        // status never sends a duplicate link report.
        T809PlatformParam platForm = getT809PlatformParamByPlateId(platformId);
        try {
            t809SettingDao.updateMainStatus(platformId, status);
            if (!Objects.nonNull(platForm) || Objects.equals(status, platForm.getMainStatus())) {
                return;
            }
            switch (status) {
                // Status 1 reports the main link as up, 10 sends no report, and every other value
                // (for example 11 or 3) reports it as down.
                case 1 -> this.noticePlatformStatusInfo(platForm, 1, 1);
                case 10 -> {
                    //链路连接中，不上报链路状态
                }
                default -> this.noticePlatformStatusInfo(platForm, 1, 0);
            }
            PLATFORM_INFO_CACHE.get(platformId).getPlatformParam().setMainStatus(status);
        } catch (Exception e) {
            log.error("{}-{}:修改主链路信息异常:{}", platformId, status, e.getMessage(), e);
        } finally {
            // Runs even after the early return above, so the platform status message goes out
            // whenever isNoticeStatus is true, whether or not anything changed.
            if (isNoticeStatus) {
                feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformId));
            }
        }
    }

    /**
     * 修改主链路客户端状态
     * platformId 平台Id
     * status 链路状态(0.关闭,1,开启,2.暂停)
     */
    public void updateMainClientStatus(String platformId, int status) {
        try {
            T809PlatForm t809PlatForm = PLATFORM_INFO_CACHE.get(platformId);
            if (Objects.isNull(t809PlatForm) || Objects.isNull(t809PlatForm.getPlatformParam())) {
                return;
            }
            // The cache is changed before the database. If the database write throws, the cached
            // value stays changed and only a log records the failure.
            t809PlatForm.getPlatformParam().setMainClient(status);
            t809SettingDao.updateMainClientStatus(platformId, status);
        } catch (Exception e) {
            log.error("{}-修改主链路客户端状态异常", platformId, e);
        }
    }


    /**
     * 修改从链路状态
     * {platformId} 平台ID
     * {status}链路连接状态：1,连接;0;未连接
     * {isNoticeStatus} 是否更新平台状态.
     */
    public void updateBranchStatus(String platformId, Integer status, boolean isNoticeStatus) {
        T809PlatformParam platformParam = getT809PlatformParamByPlateId(platformId);
        try {
            // Unlike updateMainStatus, there is no check for an unchanged value here, so each call
            // with a known platform sends a branch link report (linkType 2).
            t809SettingDao.updateBranchStatus(platformId, status);
            if (!Objects.nonNull(platformParam)) {
                return;
            }
            PLATFORM_INFO_CACHE.get(platformId).getPlatformParam().setBranchStatus(status);
            if (Objects.equals(status, 1)) {
                this.noticePlatformStatusInfo(platformParam, 2,
                        1);
            } else {
                this.noticePlatformStatusInfo(platformParam, 2,
                        0);
            }
        } catch (Exception e) {
            log.error("{}-{}:修改从链路信息异常:{}", platformId, status, e.getMessage(), e);
        } finally {
            if (isNoticeStatus) {
                feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformId));
            }
        }
    }

    /**
     * 根据数据库中的主链路状态判断是否允许再次连接。
     */
    public boolean isAllowMainLink(String plateId) {
        T809PlatformParam plate = getPlatformInfoByPlateId(plateId);
        if (Objects.isNull(plate)) {
            return Boolean.FALSE;
        }
        switch (plate.getMainStatus()) {
            case 1 -> {
                ChannelInfo info = channelManager.getMainChannelInfo(plateId);
                if (!Objects.isNull(info) && !Objects.isNull(info.getChannel())) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }
            case 2, 3, 4, 5 -> {
                return Boolean.FALSE;
            }
            //链路登录过程中，不允许链接
            case 11 -> {
                ChannelInfo info = channelManager.getMainChannelInfo(plateId);
                //超过20秒未能成功登录，断开连接。
                long interval = SystemTimeClock.nowSecondTimestamp() - info.getLinkTime();
                if (interval > 20) {
                    if (Objects.nonNull(info.getChannel())) {
                        info.getChannel().close();
                    }

                    log.error("平台:{}|{}|{}-超过{}秒未能成功登录，断开连接。",
                            plateId, plate.getPlatformName(), plate.getCenterId(), interval);
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }

            default -> {
                return Boolean.TRUE;
            }
        }
    }

    /**
     * 通知平台主链路断开连接
     */
    private void t809UpDisconnectReq(String platformId) {
        // Builds a 0x1003 logout with the stored user name and password. If the main link cannot
        // take it, sendMessageToMainChannel puts it on the queue instead.
        T809PlatformParam info = this.getT809PlatformParamByPlateId(platformId);
        if (Objects.isNull(info)) {
            return;
        }
        MainLogout logout = new MainLogout();
        logout.setUserID(info.getUserName());
        logout.setPassword(info.getPassword());
        T809Message t809Message = msgUtil.getT809Message(0x1003, info.getCenterId(), logout);
        this.sendMessageToMainChannel(t809Message, platformId);
    }

    /**
     * 通知从链路连接服务关闭
     */
    public void t809UpDisconnectInform(T809PlatformParam plate, Integer reasonCode) {
        // Sends 0x1007 with the caller's reason code over the branch link only. Nothing is queued
        // if the branch channel is down.
        BranchClose branchClose = new BranchClose();
        branchClose.setReasonCode(reasonCode);
        T809Message t809Message = msgUtil.getT809Message(0x1007, plate.getCenterId(), branchClose);
        this.sendToBranchByPlateId(t809Message, plate.getId());
    }

    /**
     * Rebuilds the cache entry from one parameter row. Old host/center keys for this id are
     * removed before new ones are added, so a changed IP or branch list leaves no stale mapping. A
     * status message is sent even if the rebuild throws.
     */
    public void putT809PlatformParam(T809PlatformParam platformParam) {
        String platformId = platformParam.getId();
        try {
            //加载数据到缓存
            this.invalidateHostClientCache(platformParam.getId());
            T809PlatForm platForm = new T809PlatForm(Boolean.FALSE);
            platForm.setPlatformParam(platformParam);
            platForm.setCenterId(platformParam.getCenterId());
            PLATFORM_INFO_CACHE.put(platformParam.getId(), platForm);
            //通过平台参数加入平台关联缓存
            this.addHostClientCache(platformParam);
        } catch (Exception ex) {
            log.error("添加转发服务异常:{}", ex.getMessage(), ex);
        } finally {
            feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformId));
        }
    }

    /**
     * 从链路登录成功处理
     */
    public void branchChannelSuccess(Channel branchChannel, String platformId) {
        // linkType 2 means only the server status is checked, so a branch login is accepted even
        // while the main link is stopped or paused.
        T809PlatformParam platform = this.getPlatformInfoByPlateId(platformId, 2);
        if (Objects.isNull(platform)) {
            branchChannel.close();
            return;
        }
        this.channelManager.successBranchChannel(platformId, branchChannel);
        String nowAddress = branchChannel.remoteAddress().toString();
        this.setPlateChannel(nowAddress, platformId);
        //修改从链路状态
        this.updateBranchStatus(platformId, 1, Boolean.TRUE);
        log.error("平台:{}|{}|{},从链路链路:登录成功;{}", platformId, platform.getPlatformName(),
                platform.getCenterId(), nowAddress);
    }

    @Autowired
    private void init() {
        CHANNEL_TO_PLATFORM_CACHE = Caffeine.newBuilder().maximumSize(200)
                .expireAfterAccess(30, TimeUnit.MINUTES).recordStats()
                .build(this::createExpensiveGraph);
    }

    /**
     * 为指定平台开启tcp客户端
     */
    public synchronized void startT809Client(T809PlatformParam param) {
        // The anonymous initializer needs this manager, and inside the initializer this would mean
        // the initializer itself.
        T809Manager manager = this;
        //创建主链路连接记录
        if (!this.createMainLinking(param.getId())) {
            return;
        }
        PlatformInfo platformInfo = new PlatformInfo(param);
        platformInfo.setHost(slaveConfig.getHost());
        platformInfo.setPort(slaveConfig.getPort2013());
        if (T809ConstantUtil.get2019ProtocolType(param.getProtocolType())) {
            platformInfo.setPort(slaveConfig.getPort2019());
        }
        ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<>() {
            @Override
            public void initChannel(SocketChannel channel) {
                // The encoder handles outbound traffic. Inbound bytes pass the decoder, then an
                // all-idle timer of 50 seconds, then T809ClientHandler. The 1 given to the encoder
                // and decoder marks these as main-link codecs.
                channel.pipeline()
                        .addLast(new T809DataEncoder(manager, 1, systemCache))
                        .addLast(new T809DataDecoder(manager, 1, platformInfo.getProtocolType()))
                        .addLast("idleStateHandler", new IdleStateHandler(0, 0, 50))
                        .addLast(new T809ClientHandler().setClientMessageHandler(clientMessageHandler, mainLinkHandler, platformInfo));
            }
        };
        try {
            TCPClientExecutor executor = new TCPClientExecutor();
            executor.start(param.getIp(), param.getPort(), channelInitializer, "");
        } catch (Exception e) {
            // A failed connect is only logged. The record from createMainLinking stays at status
            // 11, so isAllowMainLink allows a retry once it is more than 20 seconds old.
            log.error("客户端启动失败", e);
        }
    }

    public void setPlateChannel(String channelRemoteAddress, String plateId) {
        CHANNEL_TO_PLATFORM_CACHE.put(channelRemoteAddress, plateId);
    }

    public String getPlateIdByChannel(String channelRemoteAddress) {
        return CHANNEL_TO_PLATFORM_CACHE.get(channelRemoteAddress);
    }

    /**
     * 主链路消息发送状态，true:阻塞，
     */
    public boolean isMainAllowSendMsgStatus(String platformId) {
        try {
            return Objects.nonNull(this.getPlatformInfoByPlateId(platformId)) ? Boolean.FALSE : Boolean.TRUE;
        } catch (Exception ex) {
            //获取平台信息异常判断为阻塞
            return Boolean.TRUE;
        }
    }

    /**
     * 判断消息是否能够发送到指定平台．
     */
    public boolean isSendMessageByMsgId(String platId, Integer msgId) {
        this.isSendMessageToMainChannel(platId);
        T809PlatformParam platformParam = this.getPlatformInfoByPlateId(platId);
        if (Objects.isNull(platformParam)) {
            return Boolean.FALSE;
        }
        ChannelInfo info = channelManager.getMainChannelInfo(platId);
        if (Objects.isNull(info)
                || Objects.isNull(info.getChannel())
                || !info.getChannel().isActive() || !info.getChannel().isWritable()) {
            return Boolean.TRUE;
        }
        //判断平台消息是否能实时发送.
        switch (msgId) {
            case 0x1001,
                    0x1003,
                    0x1005,
                    0x1007,
                    0x9007,
                    0x9008 -> {
                return Boolean.TRUE;
            }
            default -> {
                return Boolean.FALSE;
            }
        }
    }


    /**
     * 往主链里面写数据
     */
    public boolean sendMessageToMainChannel(Object message, String platformId) {
        //判断消息是否能正常发送
        if ((Objects.isNull(message)) || StringUtils.isBlank(platformId)) {
            return Boolean.FALSE;
        }
        if (!this.isSendMessageToMainChannel(platformId)) {
            if (message instanceof T809Message) {
                // Closing the send status stops the message pool while the link is blocked. The
                // platform id is stamped on the message so the queue can route it back later.
                PublicVariable.closeT809SendStatus(platformId);
                ((T809Message) message).getMsgHead().setPlatId(platformId);
                T809MessageQueue.sendMsg((T809Message) message);
            }
            return Boolean.FALSE;
        }

        ChannelInfo info = channelManager.getMainChannelInfo(platformId);
        if (message instanceof T809Message) {
            String mobile = ((T809Message) message).getMsgHead().getIdentification();
            // F3_SENT is recorded before the write, keyed by the message header's identification.
            // The listener later records F3_FORWARD_FAIL or F3_FORWARD_SUCCESS for the same key.
            this.f3StatusRecorder.record(mobile, platformId, new Date(), F3Status.F3_SENT, ForwardType.T809);
        }
        channelManager.getMainChannelInfo(platformId).setLastSendTime(SystemTimeClock.nowSecondTimestamp());
        info.getChannel()
                .writeAndFlush(message).addListener((ChannelFutureListener) future -> {
                    if (!(message instanceof T809Message)) {
                        return;
                    }
                    String mobile = ((T809Message) message).getMsgHead().getIdentification();
                    if (future.cause() != null) {
                        this.f3StatusRecorder.record(mobile, platformId, new Date(), F3Status.F3_FORWARD_FAIL, ForwardType.T809);
                        return;
                    }
                    this.f3StatusRecorder.record(mobile, platformId, new Date(), F3Status.F3_FORWARD_SUCCESS, ForwardType.T809);
                });

        return Boolean.TRUE;
    }

    /**
     * 判断消息是否能够发送到主链路中．
     */
    public boolean isSendMessageToMainChannel(String platformId) {
        T809PlatformParam platform = this.getPlatformInfoByPlateId(platformId);
        if (Objects.isNull(platform)) {
            return Boolean.FALSE;
        }
        ChannelInfo info = channelManager.getMainChannelInfo(platformId);
        if (Objects.isNull(info) || Objects.isNull(info.getChannel()) ||
                info.getCloseType() > 0) {
            return Boolean.FALSE;
        }
        if (info.getChannel().isActive() && info.getChannel().isWritable()) {
            return Boolean.TRUE;
        }
        long nowTime = SystemTimeClock.nowSecondTimestamp();
        // If the platform has no entry yet, the default is nowTime - 31, so the first congestion
        // is logged at once. After that, a log needs more than 30 seconds since the last one:
        // logged at 100, silent at 130, logged again at 131.
        if (nowTime - PLATFORM_BLOCKING_TIME.getOrDefault(platformId,
                nowTime - 30 - 1) > 30) {
            //平台发送拥堵，每30秒最多记录一次
            log.info("平台:{},主链路发送拥堵(拥堵时长:{} 秒)，正等待上级处理", platformId, nowTime - info.getLastSendTime());
            PLATFORM_BLOCKING_TIME.put(platformId, nowTime);
        }
        return Boolean.FALSE;
    }

    /**
     * 通过通道往从服务上发数据
     */
    public boolean sendToBranchByPlateId(T809Message message, String platformId) {
        // Branch sends are direct only. A missing, closed (close type above 0), inactive or
        // unwritable branch channel returns FALSE and the message is dropped.
        ChannelInfo info = channelManager.getBranchChannelInfo(platformId);
        if (Objects.isNull(info) || Objects.isNull(info.getChannel())
                || info.getCloseType() > 0) {
            return Boolean.FALSE;
        }
        if (info.getChannel().isActive() && info.getChannel().isWritable()) {
            // The header takes the platform id and center id stored with the branch channel,
            // replacing whatever the caller set.
            message.getMsgHead().setPlatId(info.getPlatformId());
            message.getMsgHead().setMsgGNSSCenterId(info.getCenterId());
            info.getChannel().writeAndFlush(message);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    @Override
    public void cacheUselessClear() {

    }


    /**
     * Records an outbound instruction (isUp 1). saveDecodeInstruct records an inbound one (isUp
     * 0).
     */
    public void saveEncodeInstruct(T809MsgHead head, int dataType, T809PlatformParam platform, String original) {
        this.saveInstruct(head, dataType, platform, original, 1);
    }

    public void saveDecodeInstruct(T809MsgHead head, int dataType, T809PlatformParam platform, String original) {
        this.saveInstruct(head, dataType, platform, original, 0);
    }

    /**
     * Builds a DeviceInstruct and hands it to the Kafka producer queue. onlineNum starts as the
     * header's center id and is replaced by the platform's center id when a platform is given.
     * Failures are logged and never propagate to the codec that called this.
     */
    public void saveInstruct(T809MsgHead head, int dataType, T809PlatformParam platform, String original, int isUp) {
        try {
            DeviceInstruct instruct = new DeviceInstruct();
            instruct.setMsgId(head.getMsgID());
            instruct.setOnlineNum(String.valueOf(head.getMsgGNSSCenterId()));
            instruct.setMsgSn(head.getMsgSN());
            if (Objects.nonNull(platform)) {
                instruct.setProtocol(platform.getProtocolType());
                instruct.setPlatformName(platform.getPlatformName());
                instruct.setPlatformId(platform.getId());
                instruct.setOnlineNum(String.valueOf(platform.getCenterId()));
            }
            instruct.setSourceType(1);
            instruct.setDataType(dataType);
            instruct.setIsUp(isUp);
            instruct.setInstruct(original);
            producerQueue.sendToInstruct(instruct);
        } catch (Exception ex) {
            log.error("T809保存指令记录异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 通知下属平台，关闭从链路服务
     */
    public void noticeBranchClose(String platformId) {
        // Sends 0x1008 with reason 0 over the branch link of a platform known to the cache or
        // database, without the stop or pause checks.
        T809PlatformParam param = this.getT809PlatformParamByPlateId(platformId);
        if (Objects.isNull(param)) {
            return;
        }
        BranchClose branchClose = new BranchClose();
        branchClose.setReasonCode(0);
        T809Message t809Message = msgUtil.getT809Message(0x1008, param.getCenterId(), branchClose);
        this.sendToBranchByPlateId(t809Message, platformId);
    }

    /**
     * 创建补传消息处理工作
     */
    public boolean createReissueWork(String platformId) {
        // Returns false when a reissue is already running for this platform. The add itself answers
        // whether the platform was absent, so of two concurrent callers only one gets true.
        if (this.isReissueWork(platformId)) {
            return Boolean.FALSE;
        }
        return REISSUE_MESSAGE_STATUS.add(platformId);
    }

    /**
     * 是否正在进行补传处理
     */
    public boolean isReissueWork(String platformId) {
        // Lets callers check whether a reissue is running without claiming the slot.
        return REISSUE_MESSAGE_STATUS.contains(platformId);
    }

    /**
     * 完成补传处理
     */
    public boolean invalidateReissueWork(String platformId) {
        // Frees the slot so the next createReissueWork can succeed. Returns FALSE when no reissue
        // was recorded for the platform.
        return REISSUE_MESSAGE_STATUS.remove(platformId);
    }

    /**
     * 清空指定的平台关联缓存
     */
    private void invalidateHostClientCache(String platformId) {
        // Scans every key, because the id is stored as the value. ConcurrentHashMap's key view
        // allows removal during this iteration.
        PLATFORM_HOST_CENTER_CACHE.keySet().forEach(key -> {
            String platId = PLATFORM_HOST_CENTER_CACHE.getOrDefault(key, "");
            if (Objects.equals(platId, platformId)) {
                PLATFORM_HOST_CENTER_CACHE.remove(key);
            }
        });
    }

    /**
     * 添加指定的平台关联缓存
     */
    private void addHostClientCache(T809PlatformParam platformParam) {
        PLATFORM_HOST_CENTER_CACHE.put(platformParam.getIp() + ":" + platformParam.getCenterId(), platformParam.getId());
        if (!platformParam.isBranchIpParam()) {
            this.addCenterIdToPlatformId(platformParam.getCenterId(), platformParam.getId());
            return;
        }
        if (platformParam.getIpBranch().contains("0.0.0.0")) {
            this.addCenterIdToPlatformId(platformParam.getCenterId(), platformParam.getId());
            return;
        }
        Arrays.stream(platformParam.getIpBranch().split("#"))
                .forEach(branchIp -> PLATFORM_HOST_CENTER_CACHE.put(branchIp + ":" + platformParam.getCenterId(), platformParam.getId()));
    }

    /**
     * 添加centerId对应的平台Id,如果已经存在则不进行更新
     */
    private void addCenterIdToPlatformId(Integer centerId, String platformId) {
        // When the key is missing, getOrDefault returns platformId itself, so the put goes ahead.
        // If another platform already holds this centerId, it keeps the key, so the first platform
        // to register a centerId wins.
        String tempPlatformId = PLATFORM_HOST_CENTER_CACHE.getOrDefault(String.valueOf(centerId), platformId);
        if (!Objects.equals(tempPlatformId, platformId)) {
            return;
        }
        PLATFORM_HOST_CENTER_CACHE.put(String.valueOf(centerId), platformId);
    }
}
