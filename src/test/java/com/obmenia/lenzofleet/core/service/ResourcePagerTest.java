/*
 * Checks how a resource pager pulls pages from the service against the stub fleet server. Each
 * test builds an anonymous pager whose createIterator asks the service for the requested page,
 * then drives next() and reads size(), hasMore() and the held resources. setUp starts the server
 * before the service and client are built, and tearDown stops it. Sign-in happens inside each
 * test, so the refused-page test can run with no session at all.
 */
package com.obmenia.lenzofleet.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.core.MonitorListPager;
import com.obmenia.lenzofleet.core.ProjectPager;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.client.PageIterator;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.core.domain.Project;
import com.obmenia.lenzofleet.util.ServiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourcePagerTest {

    /**
     * Rebuilt in each setUp on a fresh client, so no session or paging state carries from one test
     * to the next.
     */
    private PublicService service;

    @Before
    public void setUp() {
        Fleet.start();
        service = new PublicService(new DefaultClient(new UdidProvider()));
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /**
     * Appends every page number the pager requests to pagesAsked, so a test can see how far paging
     * went. Pages hold two projects each, so the three seeded projects span pages 1 and 2.
     */
    private ResourcePager<Project> projects(final List<Long> pagesAsked) {
        return new ProjectPager() {
            @Override
            public PageIterator<Project> createIterator(long page) throws Exception {
                pagesAsked.add(page);
                // The long page number is narrowed to int for the list parameters, and 2 is the
                // page size.
                return service.getProjectList(ServiceUtils.createListParams((int) page, 2));
            }
        }.clear();
    }

    /** Pages of two are fetched until the pager holds the server's count, each project once. */
    @Test
    public void pagesThroughAllProjects() throws Exception {
        Fleet.signIn("admin@fleet.test", "admin123");
        List<Long> asked = new ArrayList<>();
        ResourcePager<Project> pager = projects(asked);

        // The first next() fetches page 1 with two projects and reports that more may follow.
        assertTrue(pager.next());
        assertEquals(2, pager.size());
        // The second next() fetches page 2, which holds only the third project, and returns false;
        // hasMore() agrees.
        assertFalse(pager.next());
        assertFalse(pager.hasMore());

        // Only two requests were made, so paging stopped after page 2 without asking for page 3.
        assertEquals("[1, 2]", asked.toString());
        List<String> names = new ArrayList<>();
        // Each row is id, project name and manager name, in the order the pager holds them.
        for (Project p : pager.getResources())
            names.add(p.getId() + " " + p.getName() + " " + p.getManager().getName());
        assertEquals("[1 Summer Juice Sampling Paul Manager, 2 Phone Launch Roadshow Paul Manager,"
                + " 3 Ramadan Stock Audit Petra Manager]", names.toString());
    }

    /** A refused page (no session) is an empty page, not a failure: paging just stops. */
    @Test
    public void refusedPageEndsPaging() throws Exception {
        // No signIn precedes this call, so the server refuses the request. The first next()
        // returns false and the pager holds nothing.
        ResourcePager<Project> pager = projects(new ArrayList<Long>());

        assertFalse(pager.next());
        assertEquals(0, pager.size());
    }

    /** Check-ins grouped by project: a header row (negative id) above the project's check-ins. */
    @Test
    public void groupsCheckInsUnderProjectHeaders() throws Exception {
        Fleet.signIn("admin@fleet.test", "admin123");
        // Pages of 20 are grouped by project, and the pager sees what correctGrCheckIn makes of
        // the service's iterator, header rows included.
        ResourcePager<CheckIn> pager = new MonitorListPager() {
            @Override
            public PageIterator<CheckIn> createIterator(long page) throws Exception {
                return ServiceUtils.correctGrCheckIn(service.getCheckInsPager(ServiceUtils.createListParams((int) page, 20)
                        + ServiceUtils.createGroupingParam("Project")), "Project");
            }
        }.clear();

        // One page of 20 holds every grouped row, so the first next() already reports that nothing
        // remains.
        assertFalse(pager.next());

        List<CheckIn> rows = pager.getResources();
        // Three rows: one header and the two check-ins of project 1.
        assertEquals(3, rows.size());
        // Header rows carry a negative id, while the real check-ins below it have positive ids.
        assertTrue(rows.get(0).getId() < 0);
        assertTrue(rows.get(0).getHeader_title().endsWith("Summer Juice Sampling"));
        for (CheckIn in : rows.subList(1, 3)) {
            assertTrue(in.getId() > 0);
            assertEquals(1, in.getProject_id());
            assertTrue(in.getAssignee().getFirst_name().length() > 0);
        }
    }
}
