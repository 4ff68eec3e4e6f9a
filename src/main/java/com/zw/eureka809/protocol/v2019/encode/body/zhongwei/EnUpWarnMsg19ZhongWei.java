/*
 * Encodes an upward alarm-interaction message body for the 2019 protocol. The constructor turns
 * the message body into a MainVehicleInfo by a JSON round trip. toBody then writes the two-byte
 * data type, a four-byte length and the subtype data. For some subtypes it first writes a
 * plate-and-colour prefix into a scratch buffer, stores the vehicle's data object in the module
 * field and calls setModule, which converts that object by another JSON round trip into the typed
 * class for the subtype and appends its fields. The module field is only filled inside toBody, so
 * setModule depends on that call order. Multi-byte numbers go out through Netty's default
 * big-endian writes.
 */
package com.zw.eureka809.protocol.v2019.encode.body.zhongwei;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.FaceCheckAuto;
import com.zw.common.domain.t809.body.module.SupervisionAck;
import com.zw.common.domain.t809.body.module.UpWarn;
import com.zw.common.domain.t809.body.module.UrgeTodoReqInfo;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistAck;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsAck;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

/**
 * 上报报警消息,中位厂商
 */
public class EnUpWarnMsg19ZhongWei extends T809EnCodeMsg {

    /**
     * Vehicle-level data (data type, plate, colour, source message type and serial) taken from the
     * message body; toBody and setModule read it throughout.
     */
    private MainVehicleInfo mainVehicleInfo;
    /**
     * Subtype payload object, assigned from mainVehicleInfo.getData() at the start of each toBody
     * call and read by setModule, so it is null until toBody runs.
     */
    private Object module;
    /**
     * Supplies the protocol type used to map plate colours and the 11-byte platform identifiers
     * written by several subtypes.
     */
    private T809PlatformParam platform;

    /**
     * Passes the message head to the base encoder and converts the body by serializing it to JSON
     * and parsing it back as MainVehicleInfo, so any body object whose JSON property names match
     * MainVehicleInfo's can be encoded.
     */
    public EnUpWarnMsg19ZhongWei(T809Message message, T809Manager t809Manager, T809PlatformParam platform){
        super(message.getMsgHead(), t809Manager);
        this.platform = platform;
        this.mainVehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        // Layout is data type (2 bytes), length (4 bytes), then that many bytes of subtype data;
        // for 0x1411 with a module the length is 7: source type 2, serial 4, result 1.
        ByteBuf body = Unpooled.buffer();
        body.writeShort(mainVehicleInfo.getDataType());
        // With no module the body is just the type and a length of 0, or 22 for the subtypes that
        // get the plate prefix.
        this.module = mainVehicleInfo.getData();
        // Subtype data is assembled in a separate buffer first so its size is known before the
        // length field is written.
        ByteBuf moduleBody = Unpooled.buffer();
        switch (mainVehicleInfo.getDataType()){
            // 这些子业务的数据部分以车牌号和车牌颜色开头
            case 0x1404:
            case 0x1405:
            case 0x1406:
            case 0x1408:
            case 0x1412:
                // The plate goes into a fixed 21-byte field and the colour, mapped to the colour
                // code for this platform's protocol type, into one byte.
                moduleBody.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                moduleBody.writeByte(VehicleColorUtil.platColorToT809Color(this.platform.getProtocolType(), mainVehicleInfo.getVehicleColor()));
                break;
        }
        // Appends the subtype fields after any prefix; a data type with no case in setModule adds
        // nothing here.
        setModule(moduleBody);
        // The length counts only the subtype data, not the 2-byte data type written above it.
        body.writeInt(moduleBody.writerIndex());
        body.writeBytes(moduleBody);
        // moduleBody's bytes have already been copied into body, so the scratch buffer can be
        // released; body itself is not released here.
        ReferenceCountUtil.release(moduleBody);
        return body;
    }

    /**
     * Chooses a field layout by data type, and each case converts module into its typed class by a
     * JSON round trip. Does nothing when module is null; an exception thrown inside a case leaves
     * the buffer partly written and propagates out of this method.
     */
    private void setModule(ByteBuf body){
        if (this.module == null) return;
        SupervisionAck supervisionAck = null;
        byte[] bytes = null;
        try {
            switch (mainVehicleInfo.getDataType()) {
                // Writes the ack's own serial (4), the source data type (2), the source serial (4)
                // and the result (1), 11 bytes with no plate prefix.
                case 0x1401:
                    supervisionAck = JSON.parseObject(JSONObject.toJSONString(this.module), SupervisionAck.class);
                    body.writeInt(supervisionAck.getMsgSn());
                    body.writeShort(supervisionAck.getSourceDataType());
                    body.writeInt(supervisionAck.getSourceMsgSn());
                    body.writeByte(supervisionAck.getResult());
                    break;
                case 0x1402:
                    // toBody gives this subtype no prefix, so the plate and colour come after the
                    // platform identifier and three 8-byte times; the fixed part is 67 bytes
                    // (11+2+8+8+8+21+1+4+4), so a 3-byte GBK content gives a length of 70.
                    UpWarn warn = JSON.parseObject(JSONObject.toJSONString(this.module), UpWarn.class);
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.uniqueIdent(), 11));
                    body.writeShort(warn.getWarnType());
                    body.writeLong(warn.getWarnTime());
                    body.writeLong(warn.getStartTime());
                    body.writeLong(warn.getEndTime());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(this.platform.getProtocolType(), mainVehicleInfo.getVehicleColor()));
                    // A missing line id is written as 0 so the 4-byte field is still present.
                    body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId().intValue());
                    // Content is variable length: its GBK byte count goes first as 4 bytes, then
                    // the bytes.
                    bytes = CoderUtil.GBKStringToBytes(warn.getInfoContent());
                    body.writeInt(bytes.length);
                    body.writeBytes(bytes);
                    break;
                case 0x1403:
                    UpWarn upWarn1403 = JSON.parseObject(JSONObject.toJSONString(this.module), UpWarn.class);
                    // Plate and colour come first here, followed by the platform id, the warning
                    // fields and the platform id again, each id in a fixed 11-byte field.
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(this.platform.getProtocolType(), mainVehicleInfo.getVehicleColor()));
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.getPlatformId(), 11));
                    body.writeShort(upWarn1403.getWarnType());
                    body.writeLong(upWarn1403.getWarnTime());
                    body.writeLong(upWarn1403.getStartTime());
                    body.writeLong(upWarn1403.getEndTime());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.getPlatformId(), 11));
                    body.writeInt(upWarn1403.getDrvLineId() == null ? 0 : upWarn1403.getDrvLineId().intValue());
                    bytes = CoderUtil.GBKStringToBytes(upWarn1403.getInfoContent());
                    body.writeInt(bytes.length);
                    body.writeBytes(bytes);
                    break;
                case 0x1405:
                    UpWarn upWarn1405 = JSON.parseObject(JSONObject.toJSONString(this.module), UpWarn.class);
                    // Follows the 22-byte prefix from toBody; the source type and serial come from
                    // mainVehicleInfo rather than the module, while both 11-byte platform ids come
                    // from the module.
                    body.writeShort(this.mainVehicleInfo.getSourceDataType());
                    body.writeInt(this.mainVehicleInfo.getSourceMsgSn());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(upWarn1405.getPlatformId(), 11));
                    body.writeShort(upWarn1405.getWarnType());
                    body.writeLong(upWarn1405.getWarnTime());
                    body.writeLong(upWarn1405.getStartTime());
                    body.writeLong(upWarn1405.getEndTime());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(upWarn1405.getPlatformId(), 11));
                    body.writeInt(upWarn1405.getDrvLineId() == null ? 0 : upWarn1405.getDrvLineId().intValue());
                    bytes = CoderUtil.GBKStringToBytes(upWarn1405.getInfoContent());
                    body.writeInt(bytes.length);
                    body.writeBytes(bytes);
                    break;
                case 0x1408:
                    FaceCheckAuto faceCheckAuto = JSON.parseObject(JSONObject.toJSONString(this.module), FaceCheckAuto.class);
                    // After the prefix: result, threshold, two-byte similarity, compare type, the
                    // raw position bytes and photo type.
                    body.writeByte(faceCheckAuto.getResult());
                    body.writeByte(faceCheckAuto.getThreshold());
                    body.writeShort(faceCheckAuto.getSimilarity());
                    body.writeByte(faceCheckAuto.getCompareType());
                    body.writeBytes(faceCheckAuto.getPosition());
                    body.writeByte(faceCheckAuto.getPhotoType());
                    // The photo is sent only for results 0 and 1; any other result writes a zero
                    // length and no photo bytes.
                    if(faceCheckAuto.getResult().equals(0) || faceCheckAuto.getResult().equals(1)){
                        body.writeInt(faceCheckAuto.getPhoto().length);
                        body.writeBytes(faceCheckAuto.getPhoto());
                    } else {
                        body.writeInt(0);
                    }
                    break;
                case 0x1421:
                    WarnMsgFilelistAck warnMsgFilelistAck = JSON.parseObject(JSONObject.toJSONString(this.module), WarnMsgFilelistAck.class);
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(this.platform.getProtocolType(), mainVehicleInfo.getVehicleColor()));
                    // infoId is parsed as a decimal integer into 4 bytes here, unlike 0x1404 where
                    // it is a 40-byte string field; a non-numeric value throws
                    // NumberFormatException.
                    body.writeInt(Integer.valueOf(warnMsgFilelistAck.getInfoId()));
                    body.writeByte(warnMsgFilelistAck.getServerType());
                    // The file count goes into one byte, and a null list sends a count of 0 with
                    // no entries.
                    int fileCount = (warnMsgFilelistAck.getFileInfos() == null ? 0 : warnMsgFilelistAck.getFileInfos().size());
                    body.writeByte(fileCount);
                    if (fileCount > 0) {
                        warnMsgFilelistAck.getFileInfos().stream().forEach(fileInfo -> {
                            byte[] fileName = CoderUtil.GBKStringToBytes(fileInfo.getFileName());
                            // Name and URL lengths are two-byte prefixes in this subtype, but one
                            // byte in 0x1404.
                            body.writeShort(fileName.length);
                            body.writeBytes(fileName);
                            body.writeByte(fileInfo.getFileType());
                            body.writeInt(fileInfo.getFileSize());
                            byte[] fileUrl = CoderUtil.GBKStringToBytes(fileInfo.getFileUrl());
                            body.writeShort(fileUrl.length);
                            body.writeBytes(fileUrl);
                        });
                    }
                    break;
                case 0x1406:
                    // After the prefix come the source type and serial, then a two-byte count and
                    // six bytes per entry (2-byte warn type, 4-byte count); with two entries the
                    // length is 22+6+2+12 = 42.
                    body.writeShort(mainVehicleInfo.getSourceDataType());
                    body.writeInt(mainVehicleInfo.getSourceMsgSn());
                    WarnMsgStaticsAck warnMsgStaticsAck = JSON.parseObject(JSONObject.toJSONString(this.module), WarnMsgStaticsAck.class);
                    Integer statsCount = warnMsgStaticsAck.getList() == null ? 0 : warnMsgStaticsAck.getList().size();
                    // 告警统计信息列表数量
                    body.writeShort(statsCount);
                    if (statsCount > 0) {
                        warnMsgStaticsAck.getList().stream().forEach(warnMsgStaticsInfo -> {
                            //报警编号
                            body.writeShort(warnMsgStaticsInfo.getWarnType());
                            //报警统计
                            body.writeInt(warnMsgStaticsInfo.getStatics());
                        });
                    }
                    break;
                case 0x1404://多媒体数据检索
                    warnMsgFilelistAck = JSON.parseObject(JSONObject.toJSONString(this.module), WarnMsgFilelistAck.class);
                    // Source type and serial come from mainVehicleInfo, then the info id as a
                    // fixed 40-byte field and a one-byte file count.
                    body.writeShort(mainVehicleInfo.getSourceDataType());
                    body.writeInt(mainVehicleInfo.getSourceMsgSn());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(warnMsgFilelistAck.getInfoId(), 40));
                    int fileInfoCount = (warnMsgFilelistAck.getFileInfos() == null ? 0 : warnMsgFilelistAck.getFileInfos().size());
                    body.writeByte(fileInfoCount);
                    if (fileInfoCount > 0) {
                        warnMsgFilelistAck.getFileInfos().stream().forEach(fileInfo -> {
                            byte[] fileName = CoderUtil.GBKStringToBytes(fileInfo.getFileName());
                            // writeByte keeps only the low 8 bits, so a name or URL must encode to
                            // at most 255 GBK bytes for its length prefix to match.
                            body.writeByte(fileName.length);
                            body.writeBytes(fileName);
                            body.writeByte(fileInfo.getFileType());
                            body.writeInt(fileInfo.getFileSize());
                            byte[] fileUrl = CoderUtil.GBKStringToBytes(fileInfo.getFileUrl());
                            body.writeByte(fileUrl.length);
                            body.writeBytes(fileUrl);
                        });
                    }
                    break;
                case 0x1411:
                    supervisionAck = JSON.parseObject(JSONObject.toJSONString(this.module), SupervisionAck.class);
                    // No prefix: the source type and serial here come from the module, unlike
                    // 0x1405 and 0x1406, giving 7 bytes.
                    body.writeShort(supervisionAck.getSourceDataType());
                    body.writeInt(supervisionAck.getSourceMsgSn());
                    body.writeByte(supervisionAck.getResult());
                    break;
                case 0x1412:
                    supervisionAck = JSON.parseObject(JSONObject.toJSONString(this.module), SupervisionAck.class);
                    // After the prefix: source type, serial, result and method, then operator and
                    // company each as a one-byte GBK length and its bytes, and a fixed 40-byte
                    // alarm id; with a 4-byte operator and a 6-byte company the length is
                    // 22+8+5+7+40 = 82.
                    body.writeShort(supervisionAck.getSourceDataType());
                    body.writeInt(supervisionAck.getSourceMsgSn());
                    body.writeByte(supervisionAck.getResult());
                    body.writeByte(supervisionAck.getMethod());
                    byte[] operator = CoderUtil.GBKStringToBytes(supervisionAck.getOperator());
                    body.writeByte(operator.length);
                    body.writeBytes(operator);
                    byte[] company = CoderUtil.GBKStringToBytes(supervisionAck.getCompany());
                    body.writeByte(company.length);
                    body.writeBytes(company);
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(supervisionAck.getAlarmId(), 40));
                    break;
                case 0x1413:
                    UrgeTodoReqInfo urgeTodoReqInfo = JSON.parseObject(JSONObject.toJSONString(this.module), UrgeTodoReqInfo.class);
                    // No prefix: the platform's unique identifier in 11 bytes, two 8-byte times
                    // around the source type and serial, a level byte and fixed 16-, 20- and
                    // 32-byte contact fields, 102 bytes in total.
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(this.platform.uniqueIdent(),11));
                    body.writeLong(urgeTodoReqInfo.getWranTime());
                    body.writeShort(urgeTodoReqInfo.getSourceDataType());
                    body.writeInt(urgeTodoReqInfo.getSourceMsgSn());
                    body.writeLong(urgeTodoReqInfo.getSupervisiorEndTime());
                    body.writeByte(urgeTodoReqInfo.getSupervisiorLevel());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisior(),16));
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisiorTel(),20));
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisiorEmail(),32));
                    break;
            }
        } finally {
            // Subtypes that do not assign bytes reach here with it still null.
            if(bytes != null){
                ReferenceCountUtil.release(bytes);
            }
        }
    }
}
