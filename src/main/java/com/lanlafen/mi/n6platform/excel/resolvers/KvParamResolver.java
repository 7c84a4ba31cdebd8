/*
 * Supplies the shared eligibility check for resolvers that narrow a topic's resolved ids by a
 * key-value parameter. Subclasses name the parameter key and the namespace-to-entity table,
 * validate the value, and collect topics in preProcess for a later resolve call.
 */
package com.lanlafen.mi.n6platform.excel.resolvers;

import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidInputException;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.model.transformation.TopicInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class KvParamResolver {

    public abstract String getParamKey();
    public abstract Map<String, List<String>> getAllowedNamespaceEntityMap();
    public abstract String validateAndTransformValue(final String value);
    public abstract void preProcess(int tid, final TopicInfo tinfo, final String value);
    public abstract Map<String, TopicInfo> resolve(final RequestContext requestContext);

    /**
     * A namespace missing from the global allow-list clears the topic's resolved ids and returns
     * false. A namespace in the subclass table with the parameter present returns true even when
     * the entity is not listed, but only listed entities are validated and handed to preProcess.
     * An invalid value clears the ids and returns false.
     */
    public boolean verifyIfTopicIsEligible(int tid, final TopicInfo tinfo) {
        // namespace allowed?
        if (!GlobalConstants.NAMESPACES_WHICH_ALLOW_KVPARAMS.contains(tinfo.getNamespace().toLowerCase())) {
            tinfo.setResolvedIds(new ArrayList<>());
            tinfo.setResolvedId("");
            return false;
        }

        // entity eligible?
        if (getAllowedNamespaceEntityMap().containsKey(tinfo.getNamespace().toLowerCase()) &&
                tinfo.getKvparams().containsKey(getParamKey())) {
            String paramvalue = tinfo.getKvparams().get(getParamKey());
            if (getAllowedNamespaceEntityMap().get(tinfo.getNamespace().toLowerCase()).contains(tinfo.getEntity())) {
                // validate the param value and process if entity is eligible
                try {
                    paramvalue = validateAndTransformValue(paramvalue);
                }catch(InvalidInputException ex){
                    tinfo.setResolvedIds(new ArrayList<>());
                    tinfo.setResolvedId("");
                    return false;
                }
                preProcess(tid, tinfo, paramvalue);
            }
            return true;
        }
        return false;
    }
}
