/*
 * Carries one VPN server node between processes as a Parcelable. The Parcel constructor and
 * writeToParcel must handle the fields in the same order, and CREATOR is what both binder stubs
 * and proxies call to rebuild a node. Equality rests on the IP address alone.
 */
package com.lorvezo.vpn.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.utils.IPAddrUtil;
import com.lorvezo.vpn.utils.StringUtil;

public class NodeBase implements Parcelable {
    public int index;

    public String code;

    public String group;

    public ServiceListResp.ServerType type;

    public String name;

    public String comment;

    public long delay;

    public String ipAddr;

    public int load;

    public NodeBase() {

    }

    /**
     * Reads in the exact order writeToParcel writes: index, code, group, type code, name, comment,
     * delay, load, ipAddr. Note that load comes before ipAddr here, although the fields are
     * declared the other way round.
     */
    public NodeBase(Parcel in) {
        index = in.readInt();
        code = in.readString();
        group = in.readString();
        switch (in.readInt()) {
            case 1:
                type = ServiceListResp.ServerType.overseas;
                break;
            case 2:
                type = ServiceListResp.ServerType.domestic;
                break;
            case 3:
                type = ServiceListResp.ServerType.plivate;
                break;
            // Code 0, written for a null type, leaves type null here, as does any unknown code.
            default:
                break;
        }
        name = in.readString();
        comment = in.readString();
        delay = in.readLong();
        load = in.readInt();
        ipAddr = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(code);
        dest.writeString(group);
        // The enum goes over the wire as a fixed code from 1 to 3, not as its ordinal or name.
        // Zero is sent when type is null, and the constructor's switch must use the same numbers.
        int typeCode = 0;
        if (type != null) switch (type) {
            case overseas:
                typeCode = 1;
                break;
            case domestic:
                typeCode = 2;
                break;
            case plivate:
                typeCode = 3;
                break;
        }
        dest.writeInt(typeCode);
        dest.writeString(name);
        dest.writeString(comment);
        dest.writeLong(delay);
        dest.writeInt(load);
        dest.writeString(ipAddr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NodeBase> CREATOR = new Creator<NodeBase>() {
        @Override
        public NodeBase createFromParcel(Parcel in) {
            return new NodeBase(in);
        }

        @Override
        public NodeBase[] newArray(int size) {
            return new NodeBase[size];
        }
    };

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof NodeBase)) {
            return false;
        }
        // Only ipAddr is compared; index, code, name and every other field are ignored, so two
        // nodes with the same address but different names are equal.
        NodeBase o = (NodeBase) other;
        // 检测ip地址是否相同
        if (StringUtil.isEmpty(this.ipAddr) && StringUtil.isEmpty(o.ipAddr)) {
            // 都为空，则被认为相同
            return true;
        }
        if (StringUtil.isEmpty(this.ipAddr) && StringUtil.notEmpty(o.ipAddr)) {
            return false;
        }
        if (StringUtil.notEmpty(this.ipAddr) && StringUtil.isEmpty(o.ipAddr)) {
            return false;
        }
        // Both addresses are non-empty here. Each is passed through IPAddrUtil.toAligned and the
        // results are compared, so equality depends on that helper's output, not on the raw
        // strings.
        return IPAddrUtil.toAligned(this.ipAddr).equals(IPAddrUtil.toAligned(o.ipAddr));
    }


}
