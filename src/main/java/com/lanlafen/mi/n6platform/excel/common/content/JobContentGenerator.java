/*
 * Holds the set of known job names and, on each snapshot request, produces one JobContent row per
 * name. Construction registers the generator with the injected registry, and addJobName and
 * removeJobName then change which rows the next snapshot contains. Rows come out in the set's
 * sorted order.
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
public class JobContentGenerator implements SnapshotContentGenerator<JobContent, String> {
	private final Set<String> jobs;

	
	@Inject
	public JobContentGenerator(ContentRegistry contentRegistry) {
		contentRegistry.register(this);
		jobs = new TreeSet<>();
	}
	
	
	public void addJobName(String job) {
	    // Null is skipped because the TreeSet cannot order it, and duplicates collapse to one
	    // entry.
	    if (job != null) {
	        jobs.add(job);
	    }
	}

	
	public void removeJobName(String job) {
		jobs.remove(job);
	}

	
	@Override
	public Class<JobContent> getContentClass() {
		return JobContent.class;
	}

	@Override
	public Collection<JobContent> nextSnapshot() {
		return Guards.unchecked(() -> {
			List<JobContent> snapShot = new ArrayList<>();
			// The list is built anew on each call, so a returned snapshot is unaffected by later
			// adds or removes.
			jobs.forEach(item -> snapShot.add(new JobContent(item)));
			
			return snapShot;
		});
	}
}
