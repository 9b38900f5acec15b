package com.syratec.voiceAPIService.model.user;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.model.domain.DomainDialModel;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

/**
 * Dials for a user: the domain dial of the domain the user belongs to.
 */
public class UserDialModel extends DomainDialModel {
    private String userId;

    public UserDialModel(String userId, String eventId, String backendApi) {
        super(null, eventId, backendApi);
        this.userId = userId;
    }

    @Override
    public ViewInterface getView(final Map<String, Object> data) throws Exception {
        // An unknown user leaves the domain id empty, which the domain dial rejects.
        ConfigDomain domain = ConfigDomainTable.instance().getByUserUid(this.userId);
        setDomainId(domain == null ? null : domain.getDomainUid());
        return super.getView(data);
    }
}
