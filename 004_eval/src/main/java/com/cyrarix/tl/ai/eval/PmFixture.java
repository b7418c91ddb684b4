package com.cyrarix.tl.ai.eval;

import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.service.HistoryUtils;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.util.model.ModelService;

import java.util.List;

/**
 * The data of the pm scenarios: project Alpha with the open tickets "Login page crashes" and
 * "Export is slow", project Beta with the open ticket "Invoice totals wrong". Every seed deletes
 * all projects and tickets and creates these anew.
 */
public class PmFixture implements EvalFixture {

	@Override
	public void seed() {
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction()) {
			for (String type : List.of("pm:Ticket", "pm:Project")) {
				for (TLObject object : List.copyOf(MetaElementUtil.getAllInstancesOf(type(type), TLObject.class))) {
					object.tDelete();
				}
			}
			TLObject alpha = create("pm:Project", "Alpha");
			TLObject beta = create("pm:Project", "Beta");
			ticket("Login page crashes", alpha);
			ticket("Export is slow", alpha);
			ticket("Invoice totals wrong", beta);
			tx.commit();
		}
		HistoryUtils.updateSessionRevision();
	}

	private static void ticket(String name, TLObject project) {
		TLObject ticket = create("pm:Ticket", name);
		ticket.tUpdate(ticket.tType().getPart("status"), "open");
		ticket.tUpdate(ticket.tType().getPart("project"), project);
	}

	private static TLObject create(String type, String name) {
		TLObject object = ModelService.getInstance().getFactory().createObject(type(type), null);
		object.tUpdate(object.tType().getPart("name"), name);
		return object;
	}

	private static TLClass type(String name) {
		return (TLClass) TLModelUtil.findType(name);
	}
}
