/*
 * Encodes the body of an alarm-interaction upload message: a two-byte business data type, a
 * four-byte length, then a sub-body whose layout depends on that type. The constructor maps the
 * message body onto a MainVehicleInfo by a JSON round-trip. toBody copies that bean's data object
 * into the module field, and setModule converts it to the matching typed bean and writes it field
 * by field. For the warning types 0x1402, 0x1403 and 0x1410, warnMsgAdptInfo also picks the layout
 * by the platform's protocol type, and get1402_SH adds a nested length-prefixed block. Numbers are
 * written big-endian, as Netty's default buffers do.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.FaceCheckAuto;
import com.zw.common.domain.t809.body.module.SupervisionAck;
import com.zw.common.domain.t809.body.module.UpWarn;
import com.zw.common.domain.t809.body.module.UrgeTodoReqInfo;
import com.zw.common.domain.t809.body.module.WarnMsgFileInfo;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistAck;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsAck;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 报警信息交互消息上报
 */
public class EnUpWarnMsg19 extends T809EnCodeMsg {
    private static final Logger logger = LoggerFactory.getLogger(EnUpWarnMsg19.class);

    /**
     * Data object of the message being encoded. toBody sets it just before calling setModule,
     * which reads it, so setModule depends on that order.
     */
    private Object module;
    private MainVehicleInfo mainVehicleInfo;
    /**
     * Supplies the local platform id, the protocol type that picks the warning layout, and the
     * input for the colour mapping.
     */
    private T809PlatformParam t809PlatformParam;

    public EnUpWarnMsg19(T809Message message, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(message.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        // Serialising the body to JSON and parsing it back maps whatever object the message holds
        // onto MainVehicleInfo by field name.
        mainVehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeShort(mainVehicleInfo.getDataType());//业务数据类型
        module = mainVehicleInfo.getData();

        // The sub-body goes into its own buffer because its length must be written before it and
        // is known only after encoding. For example, a 7-byte 0x1411 sub-body gives 2 + 4 + 7 = 13
        // body bytes.
        ByteBuf moduleBody = Unpooled.buffer();
        setModule(moduleBody);
        // An unknown data type or null data yields a length of 0 with no sub-body.
        body.writeInt(moduleBody.writerIndex());
        body.writeBytes(moduleBody);
        // body itself is returned unreleased and belongs to the caller.
        ReferenceCountUtil.release(moduleBody);
        return body;
    }

    private void setModule(ByteBuf body) {
        // Null data leaves the buffer empty, so toBody writes a length of 0.
        if(module == null){
            return;
        }
        SupervisionAck supervisionAck = null;
        // Each case turns the data object into its typed bean by the same JSON round-trip. Any
        // type not listed falls to default and writes nothing.
        switch (mainVehicleInfo.getDataType()) {
            // Layout is message serial int, source data type short, source serial int and result
            // byte, 11 bytes in all.
            case 0x1401: {
                supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);
                body.writeInt(supervisionAck.getMsgSn());
                body.writeShort(supervisionAck.getSourceDataType());
                body.writeInt(supervisionAck.getSourceMsgSn());
                body.writeByte(supervisionAck.getResult());
            }
            break;
            case 0x1402:
            case 0x1403:
            // These three types share one bean, and warnMsgAdptInfo chooses the byte layout by
            // protocol type.
            case 0x1410: {
                UpWarn upWarn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);
                warnMsgAdptInfo(body, upWarn);
            }
            break;
            case 0x1406:
                // Source type and serial here come from the outer MainVehicleInfo, not from the
                // data object.
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                WarnMsgStaticsAck warnMsgStaticsAck = JSON.parseObject(JSONObject.toJSONString(module), WarnMsgStaticsAck.class);
                // A null list writes a count of 0 and no entries. Each entry takes 6 bytes, so two
                // entries give 2 + 4 + 2 + 12 = 20 bytes.
                body.writeShort(warnMsgStaticsAck.getList() == null ? 0 : warnMsgStaticsAck.getList().size());//报警数量
                if (warnMsgStaticsAck.getList() != null && warnMsgStaticsAck.getList().size() > 0) {
                    for (WarnMsgStaticsInfo staticsInfo : warnMsgStaticsAck.getList()) {
                        body.writeShort(staticsInfo.getWarnType());
                        body.writeInt(staticsInfo.getStatics());
                    }
                }
                break;
            case 0x1404: {
                WarnMsgFilelistAck warnMsgFilelistAck = JSON.parseObject(JSONObject.toJSONString(module), WarnMsgFilelistAck.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                // The info id is a fixed 40-byte field.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(warnMsgFilelistAck.getInfoId(), 40));
                // The count comes from fileCount as given, not from the size of fileInfos, and the
                // loop below writes every element of the list.
                body.writeByte(warnMsgFilelistAck.getFileCount());

                if (warnMsgFilelistAck.getFileInfos() != null && warnMsgFilelistAck.getFileInfos().size() > 0) {
                    for (WarnMsgFileInfo fileInfo : warnMsgFilelistAck.getFileInfos()) {
                        byte[] fileName = CoderUtil.GBKStringToBytes(fileInfo.getFileName());
                        // Name and URL lengths are single bytes here, holding GBK byte counts;
                        // writeByte keeps only the low 8 bits of the value.
                        body.writeByte(fileName.length);
                        body.writeBytes(fileName);
                        body.writeByte(fileInfo.getFileType());
                        body.writeInt(fileInfo.getFileSize());

                        byte[] fileUrl = CoderUtil.GBKStringToBytes(fileInfo.getFileUrl());
                        body.writeByte(fileUrl.length);
                        body.writeBytes(fileUrl);
                    }
                }
            }
            break;

            case 0x1405: {
                UpWarn upWarn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                // Layout is platform id (11 bytes), warn type, then warn, start and end times as
                // 8-byte values, platform id again, line id (0 when null), and the GBK content
                // with a 4-byte length.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(upWarn.getPlatformId(), 11));
                body.writeShort(upWarn.getWarnType());
                body.writeLong(upWarn.getWarnTime());
                body.writeLong(upWarn.getStartTime());
                body.writeLong(upWarn.getEndTime());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(upWarn.getPlatformId(), 11));
                body.writeInt(upWarn.getDrvLineId() == null ? 0 : upWarn.getDrvLineId());
                byte[] infoContent = CoderUtil.GBKStringToBytes(upWarn.getInfoContent());
                body.writeInt(infoContent.length);
                body.writeBytes(infoContent);
            }
            break;
            case 0x1408: {
                FaceCheckAuto faceCheckAuto = JSON.parseObject(JSONObject.toJSONString(module), FaceCheckAuto.class);
                body.writeByte(faceCheckAuto.getResult());
                body.writeByte(faceCheckAuto.getThreshold());
                body.writeShort(faceCheckAuto.getSimilarity());
                body.writeByte(faceCheckAuto.getCompareType());
                // The position bytes are written as they are, with no length prefix.
                body.writeBytes(faceCheckAuto.getPosition());
                body.writeByte(faceCheckAuto.getPhotoType());
                // 照片仅在比对结果为 0 或 1 时上传
                if (faceCheckAuto.getResult().equals(0) || faceCheckAuto.getResult().equals(1)) {
                    // Any other result writes a zero length so the reader still finds the 4-byte
                    // length field.
                    body.writeInt(faceCheckAuto.getPhoto().length);
                    body.writeBytes(faceCheckAuto.getPhoto());
                } else {
                    body.writeInt(0);
                }
            }
            break;
            case 0x1411:
            case 0x1412: {
                // Unlike 0x1401 there is no message serial: source type, source serial and result
                // make 7 bytes, all taken from the data object.
                supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);
                body.writeShort(supervisionAck.getSourceDataType());
                body.writeInt(supervisionAck.getSourceMsgSn());
                body.writeByte(supervisionAck.getResult());
            }
            break;
            case 0x1413: {
                UrgeTodoReqInfo urgeTodoReqInfo = JSON.parseObject(JSONObject.toJSONString(module), UrgeTodoReqInfo.class);
                // The platform id comes from the local platform parameters, not from the data
                // object. The fixed layout totals 11 + 8 + 2 + 4 + 8 + 1 + 16 + 20 + 32 = 102
                // bytes.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                body.writeLong(urgeTodoReqInfo.getWranTime());
                body.writeShort(urgeTodoReqInfo.getSourceDataType());
                body.writeInt(urgeTodoReqInfo.getSourceMsgSn());
                body.writeLong(urgeTodoReqInfo.getSupervisiorEndTime());
                body.writeByte(urgeTodoReqInfo.getSupervisiorLevel());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisior(), 16));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisiorTel(), 20));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisiorEmail(), 32));
            }
            break;
            case 0x1421:
                WarnMsgFilelistAck warnMsgFilelistAck = JSON.parseObject(JSONObject.toJSONString(module), WarnMsgFilelistAck.class);
                // Plate and colour come from the outer MainVehicleInfo, and the colour is mapped
                // for this platform's protocol type.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                body.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));
                // The info id is a string parsed to an int, so a non-numeric value throws
                // NumberFormatException and the encoding stops there.
                body.writeInt(Integer.valueOf(warnMsgFilelistAck.getInfoId()));
                body.writeByte(warnMsgFilelistAck.getServerType());
                body.writeByte(warnMsgFilelistAck.getFileCount());

                if (warnMsgFilelistAck.getFileInfos() != null && warnMsgFilelistAck.getFileInfos().size() > 0) {
                    for (WarnMsgFileInfo fileInfo : warnMsgFilelistAck.getFileInfos()) {
                        byte[] fileName = CoderUtil.GBKStringToBytes(fileInfo.getFileName());
                        // Unlike 0x1404, name and URL lengths are two-byte shorts here.
                        body.writeShort(fileName.length);
                        body.writeBytes(fileName);
                        body.writeByte(fileInfo.getFileType());
                        body.writeInt(fileInfo.getFileSize());

                        byte[] fileUrl = CoderUtil.GBKStringToBytes(fileInfo.getFileUrl());
                        body.writeShort(fileUrl.length);
                        body.writeBytes(fileUrl);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the warning sub-body for 0x1402, 0x1403 and 0x1410. The content bytes are encoded up
     * front for the 2302 and default layouts; the 1091 layout does not use them.
     */
    private void warnMsgAdptInfo(ByteBuf body, UpWarn upWarn) {
        byte[] infoContent = CoderUtil.GBKStringToBytes(upWarn.getInfoContent());
        switch (t809PlatformParam.getProtocolType()) {
            case 1091:
                get1402_SH(upWarn, body);
                break;
            case 2302: {
                // Layout is source byte, type, time, 32-byte alarm id, and driver name and number
                // each with a one-byte length. Position and state fields follow, then the content
                // with a two-byte length.
                body.writeByte(upWarn.getWarnSrc());
                body.writeShort(upWarn.getWarnType());
                body.writeLong(upWarn.getWarnTime());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(upWarn.getAlarmId(), 32));

                byte[] driverName = CoderUtil.GBKStringToBytes(upWarn.getDriver());
                body.writeByte(driverName.length);
                body.writeBytes(driverName);

                byte[] driverNo = CoderUtil.GBKStringToBytes(upWarn.getDriverNo());
                body.writeByte(driverNo.length);
                body.writeBytes(driverNo);

                body.writeByte(upWarn.getLevel());
                body.writeInt(upWarn.getLon());
                body.writeInt(upWarn.getLat());
                body.writeShort(upWarn.getAltitude());
                body.writeShort(upWarn.getVec1());
                body.writeShort(upWarn.getVec2());
                body.writeByte(upWarn.getStatus());
                body.writeShort(upWarn.getDirection());
                body.writeShort(infoContent.length);
                body.writeBytes(infoContent);


            }
            break;
            default:
                // The fixed prefix is 11 + 2 + 8 + 8 + 8 + 21 + 1 + 11 + 4 = 74 bytes, followed by
                // a 4-byte content length. A 10-byte content therefore gives 88 bytes.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                body.writeShort(upWarn.getWarnType());
                body.writeLong(upWarn.getWarnTime());
                body.writeLong(upWarn.getStartTime());
                body.writeLong(upWarn.getEndTime());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(upWarn.getVehicleNo(), 21));
                body.writeByte(upWarn.getVehicleColor());
                // The local platform id is written a second time in this slot.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                body.writeInt(upWarn.getDrvLineId() == null ? 0 : upWarn.getDrvLineId());

                body.writeInt(infoContent.length);
                body.writeBytes(infoContent);
                break;
        }
    }


    /**
     * Writes the same 74-byte prefix as the default layout, except that the first platform id is
     * taken from the warning bean. It then appends a nested block with a 4-byte length. The block
     * is built in its own buffer so its length is known before it is written, and that buffer is
     * released once copied.
     */
    public void get1402_SH(UpWarn upWarn, ByteBuf body) {
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(upWarn.getPlatformId(), 11));
        body.writeShort(upWarn.getWarnType());
        body.writeLong(upWarn.getWarnTime());
        body.writeLong(upWarn.getStartTime());
        body.writeLong(upWarn.getEndTime());
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(upWarn.getVehicleNo(), 21));
        body.writeByte(upWarn.getVehicleColor());
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11));
        body.writeInt(upWarn.getDrvLineId() == null ? 0 : upWarn.getDrvLineId());
        ByteBuf infoBody = Unpooled.buffer();
        // The block holds the 0x9e01 tag and the info id, then driver name and licence each with a
        // one-byte length. Level, longitude, latitude, altitude, vec1, vec2, status and direction
        // follow.
        infoBody.writeShort(0x9e01);
        infoBody.writeInt(upWarn.getInfoId());

        byte[] driver = CoderUtil.GBKStringToBytes(upWarn.getDriver());
        infoBody.writeByte(driver.length);
        infoBody.writeBytes(driver);
        byte[] licence = CoderUtil.GBKStringToBytes(upWarn.getDriverNo());
        infoBody.writeByte(licence.length);
        infoBody.writeBytes(licence);

        infoBody.writeByte(upWarn.getLevel());
        infoBody.writeInt(upWarn.getLon());
        infoBody.writeInt(upWarn.getLat());
        infoBody.writeShort(upWarn.getAltitude());
        infoBody.writeShort(upWarn.getVec1());
        infoBody.writeShort(upWarn.getVec2());
        infoBody.writeByte(upWarn.getStatus());
        infoBody.writeShort(upWarn.getDirection());

        // With a 6-byte driver name and an 18-byte licence, the block is 2 + 4 + 1 + 6 + 1 + 18 +
        // 1 + 4 + 4 + 2 + 2 + 2 + 1 + 2 = 50 bytes.
        body.writeInt(infoBody.writerIndex());
        body.writeBytes(infoBody);
        ReferenceCountUtil.release(infoBody);
    }

}
