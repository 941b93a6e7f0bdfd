package com.qq.buy.snap_up.bean;

import com.qq.buy.base.ICanHttpSerializable;

import java.io.Serializable;
import java.net.URLEncoder;

/**
 * <pre>
 * 描述： 创建抢购订单对象
 * </pre>
 */
public class SnapUpOrder implements ICanHttpSerializable, Serializable {

	private static final long serialVersionUID = 1L;

	/** 抢购所属Id */
	private long aid;

	/** 商品id */
	private long gid;

	/** 商品spu */
	private long spid;

	/** 商品sku id */
	private long skid;

	/** 购买个数 */
	private long n;

	/** 发货地址 */
	private long rid;

	/** 昵称 */
	private String nick = "";

	/** 收货人姓名 */
	private String na;

	/** 邮编 */
	private String mo;

	/** 电话 */
	private String ph;

	/** 手机 */
	private String po;

	/** 地址  */
	private String adr;

	/** 购买渠道号 */
	private long bdt = 0;

	/**
	 * <pre>
	 * 获取抢购所属Id
	 * @return
	 * </pre>
	 */
	public long getAid() {
		return aid;
	}

	/**
	 * <pre>
	 * 设置抢购所属Id
	 * @param aid
	 * </pre>
	 */
	public void setAid(long aid) {
		this.aid = aid;
	}

	/**
	 * <pre>
	 * 获取商品id
	 * @return
	 * </pre>
	 */
	public long getGid() {
		return gid;
	}

	/**
	 * <pre>
	 * 设置商品id
	 * @param gid
	 * </pre>
	 */
	public void setGid(long gid) {
		this.gid = gid;
	}

	/**
	 * <pre>
	 * 获取所属spu
	 * @return
	 * </pre>
	 */
	public long getSpid() {
		return spid;
	}

	/**
	 * <pre>
	 * 设置所属spu
	 * @param spid
	 * </pre>
	 */
	public void setSpid(long spid) {
		this.spid = spid;
	}

	/**
	 * <pre>
	 * 获取所属sku
	 * @return
	 * </pre>
	 */
	public long getSkid() {
		return skid;
	}

	/**
	 * <pre>
	 * 设置所属sku
	 * @param skid
	 * </pre>
	 */
	public void setSkid(long skid) {
		this.skid = skid;
	}

	/**
	 * <pre>
	 * 获取购买数量
	 * @return
	 * </pre>
	 */
	public long getN() {
		return n;
	}

	/**
	 * <pre>
	 * 设置购买数量
	 * @param n
	 * </pre>
	 */
	public void setN(long n) {
		this.n = n;
	}

	/**
	 * <pre>
	 * 获取通用发货地Id
	 * @return
	 * </pre>
	 */
	public long getRid() {
		return rid;
	}

	/**
	 * <pre>
	 * 设置通用发货地Id
	 * @param rid
	 * </pre>
	 */
	public void setRid(long rid) {
		this.rid = rid;
	}

	/**
	 * <pre>
	 * 获取用户昵称
	 * @return
	 * </pre>
	 */
	public String getNick() {
		return nick;
	}

	/**
	 * <pre>
	 * 设置用户昵称
	 * @param nick
	 * </pre>
	 */
	public void setNick(String nick) {
		this.nick = nick;
	}

	/**
	 * <pre>
	 * 获取收货人姓名
	 * @return
	 * </pre>
	 */
	public String getNa() {
		return na;
	}

	/**
	 * <pre>
	 * 设置收货人姓名
	 * @param na
	 * </pre>
	 */
	public void setNa(String na) {
		this.na = na;
	}

	/**
	 * <pre>
	 * 获取联系人邮编
	 * @return
	 * </pre>
	 */
	public String getMo() {
		return mo;
	}

	/**
	 * <pre>
	 * 设置联系人邮编
	 * @param mo
	 * </pre>
	 */
	public void setMo(String mo) {
		this.mo = mo;
	}

	/**
	 * <pre>
	 * 获取电话
	 * @return
	 * </pre>
	 */
	public String getPh() {
		return ph;
	}

	/**
	 * <pre>
	 * 设置电话
	 * @param ph
	 * </pre>
	 */
	public void setPh(String ph) {
		this.ph = ph;
	}

	/**
	 * <pre>
	 * 获取手机
	 * @return
	 * </pre>
	 */
	public String getPo() {
		return po;
	}

	/**
	 * <pre>
	 * 设置手机
	 * @param po
	 * </pre>
	 */
	public void setPo(String po) {
		this.po = po;
	}

	/**
	 * <pre>
	 * 获取收货地址
	 * @return
	 * </pre>
	 */
	public String getAdr() {
		return adr;
	}

	/**
	 * <pre>
	 * 设置收货地址
	 * @param adr
	 * </pre>
	 */
	public void setAdr(String adr) {
		this.adr = adr;
	}

	/**
	 * <pre>
	 * 获取购买渠道号
	 * @return
	 * </pre>
	 */
	public long getBdt() {
		return bdt;
	}

	/**
	 * <pre>
	 * 设置购买渠道号
	 * @param bdt
	 * </pre>
	 */
	public void setBdt(long bdt) {
		this.bdt = bdt;
	}

	@Override
	public String toString() {
		return "SnapUpOrder [aid=" + aid + ", gid=" + gid + ", spid=" + spid
				+ ", skid=" + skid + ", n=" + n + ", rid=" + rid + ", nick="
				+ nick + ", na=" + na + ", mo=" + mo + ", ph=" + ph + ", po="
				+ po + ", adr=" + adr + ", bdt=" + bdt + "]";
	}

	@Override
	public String toHttpUrl() {
		// Every pair begins with "&", so the output starts with "&" and is meant to be appended to
		// an existing query. Numeric fields go in unencoded; for example aid=5, n=2 gives
		// "&aid=5&gid=…&n=2…".
		StringBuilder builder = new StringBuilder();
		builder.append("&aid=").append(aid);
		builder.append("&gid=").append(gid);
		builder.append("&spid=").append(spid);
		builder.append("&skid=").append(skid);
		builder.append("&n=").append(n);
		builder.append("&rid=").append(rid);
		// The one-argument URLEncoder.encode uses the platform default charset. nick defaults to
		// "", but na and adr have no default and must be set before this call, or it throws
		// NullPointerException.
		builder.append("&nick=").append(URLEncoder.encode(nick));
		builder.append("&na=").append(URLEncoder.encode(na));
		// mo, ph and po may be null; encodeOrNull then returns null and StringBuilder appends the
		// text "null", e.g. "&mo=null".
		builder.append("&mo=").append(encodeOrNull(mo));
		builder.append("&ph=").append(encodeOrNull(ph));
		builder.append("&po=").append(encodeOrNull(po));
		builder.append("&adr=").append(URLEncoder.encode(adr));
		builder.append("&bdt=").append(bdt);
		return builder.toString();
	}

	/** URL编码，null原样返回 */
	private static String encodeOrNull(String value) {
		// A null input returns null instead of throwing; other values are encoded like the rest of
		// the URL.
		return value == null ? null : URLEncoder.encode(value);
	}

}
