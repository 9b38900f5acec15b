/*
 * Carries the soundId, domainId, soundUid, path and type of one sound record;
 * ConfigSoundMysqlRowMapper fills it through the setters, and callers read it back through the
 * getters.
 */
package com.syratec.voiceAPIService.db.tables;

/**
 * Plain holder for one ConfigSound row. type 1 is the "not available" sound written by
 * ConfigSoundTable.addNotAvailableSound.
 */
public class ConfigSound {
    /**
     * Stays 0 until set. The row mapper reads this with getLong, which also gives 0 for a SQL
     * NULL.
     */
    private long soundId;
    private long domainId;
    private String soundUid;
    private String path;
    /**
     * The row mapper reads this with getInt, so a SQL NULL type also arrives here as 0, the same
     * as the no-arg default.
     */
    private int type;

    /**
     * soundUid is not assigned here, so it starts as null.
     */
    public ConfigSound() {
        soundId = 0;
        domainId = 0;
        path = null;
        type = 0;
    }

    @SuppressWarnings("squid:S00107")
    public ConfigSound(long soundId, long domainId, String soundUid,
                       String path, int type) {
        this.soundId = soundId;
        this.domainId = domainId;
        this.soundUid = soundUid;
        this.path = path;
        this.type = type;
    }

    public long getSoundId() {
        return soundId;
    }

    public void setSoundId(long soundId) {
        this.soundId = soundId;
    }

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public String getSoundUid() {
        return soundUid;
    }

    public void setSoundUid(String soundUid) {
        this.soundUid = soundUid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints all five fields as bracketed name=value pairs. soundId appears under the label
        // userId and soundUid under userUid.
        return "ConfigUser [userId=" + soundId + "][domainId=" + domainId
                + "][userUid=" + soundUid + "]" + "[path=" + path
                + "][type=" + type + "]";
    }

}
