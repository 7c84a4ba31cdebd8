/*
 * Keeps a sorted, de-duplicated set of formula names and turns it into AllFormulaeContent rows
 * whenever a snapshot is requested. The constructor registers the instance with the injected
 * registry, and callers add or remove names afterwards. Each snapshot is a fresh list built from
 * the set as it stands at that moment, in natural string order.
 */
package com.lanlafen.mi.n6platform.excel.common.content;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.content.ContentRegistry;
import com.markit.n6platform.server.core.content.SnapshotContentGenerator;
import com.markit.n6platform.util.basic.Guards;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@Singleton
public class AllFormulaeContentGenerator implements SnapshotContentGenerator<AllFormulaeContent, String> {
    /**
     * TreeSet keeps names sorted and unique, and with natural ordering it rejects null, which is
     * why the add method filters null out.
     */
    private final Set<String> formulae;

    
    @Inject
    public AllFormulaeContentGenerator(ContentRegistry contentRegistry) {
        contentRegistry.register(this);
        formulae = new TreeSet<>();
    }
    
    
    /**
     * Null names are ignored, and adding a name already present leaves the set unchanged.
     */
    public void addSupportedFormulae(String formula) {
        if (formula != null) {
            formulae.add(formula);
        }
    }

    
    public void removeSupportedFormulae(String formula) {
        formulae.remove(formula);
    }

    
    @Override
    public Class<AllFormulaeContent> getContentClass() {
        return AllFormulaeContent.class;
    }

    @Override
    public Collection<AllFormulaeContent> nextSnapshot() {
        // A new list is built on every call, so later changes to the set do not alter a snapshot
        // already returned.
        return Guards.unchecked(() -> {
            List<AllFormulaeContent> snapShot = new ArrayList<>();
            formulae.forEach(item -> snapShot.add(new AllFormulaeContent(item)));
            
            return snapShot;
        });
    }
}
