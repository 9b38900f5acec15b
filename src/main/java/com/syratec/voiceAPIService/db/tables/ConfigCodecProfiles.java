/*
 * Holds one row of the ConfigCodecProfiles table, one field per column, filled by
 * ConfigCodecProfilesMysqlRowMapper. Flag, ptime and ptype are stored as ints here, while the
 * table class takes them as strings.
 */
package com.syratec.voiceAPIService.db.tables;

public class ConfigCodecProfiles {
    private long		codecId;
    private String		codecUid;
    private int			flag;
    private String		codecs;
    private int			ptime;
    private int			ptype;

    /**
     * Sets every number to 0 and every string to null, so a row with nothing set looks like this.
     */
    public ConfigCodecProfiles(){
    	codecId = 0;
    	codecUid = null;
    	flag = 0;
    	codecs = null;
    	ptime = 0;
    	ptype = 0;
    }

    public ConfigCodecProfiles(long codecId, String codecUid, int flag, String codecs, int ptime, int ptype) {
    	this.codecId = codecId;
    	this.codecUid = codecUid;
    	this.flag = flag;
    	this.codecs = codecs;
    	this.ptime = ptime;
    	this.ptype = ptype;
    }

	public long getCodecId() {
		return codecId;
	}

	public void setCodecId(long codecId) {
		this.codecId = codecId;
	}

	public String getCodecUid() {
		return codecUid;
	}

	public void setCodecUid(String codecUid) {
		this.codecUid = codecUid;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getCodecs() {
		return codecs;
	}

	public void setCodecs(String codecs) {
		this.codecs = codecs;
	}

	public int getPtime() {
		return ptime;
	}

	public void setPtime(int ptime) {
		this.ptime = ptime;
	}

	public int getPtype() {
		return ptype;
	}

	public void setPtype(int ptype) {
		this.ptype = ptype;
	}

	@Override
	public String toString() {
		// Puts each field in its own bracket, for example ConfigCodecProfiles
		// [codecId=3][codecUid=g711][flag=0]... as used in log lines.
		return "ConfigCodecProfiles [codecId=" + codecId + "][codecUid=" + codecUid
				+ "][flag=" + flag + "][codecs=" + codecs + "][ptime=" + ptime + "][ptype=" + ptype + "]";
	}
}
