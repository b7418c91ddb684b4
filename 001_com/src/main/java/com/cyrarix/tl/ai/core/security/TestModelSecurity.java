/*
 * Checks model access rights for test-layer roles in two places. The first is the read filter,
 * which withholds unreadable objects from a tool's answer and refuses writes. The second is the
 * pre-commit guard, which checks the changes staged in a run's transaction scope. Objects come
 * from the create helper inside a transaction, and people from person, which reuses a person
 * already created under the same name.
 */
package com.cyrarix.tl.ai.core.security;

import java.util.List;

import com.cyrarix.element.model.DynamicModelService;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.security.SecurityConfigurationService;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tl.ai.core.agent.TransactionScope;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.util.model.ModelService;

import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * Test of the model security of a person, from the roles of the test layer: what a reading tool may
 * disclose and which staged changes the pre-commit guard refuses.
 */
public class TestModelSecurity extends BasicTestCase {

	/**
	 * Starts persistence, the model and the security configuration, which holds the role rights of
	 * the test layer.
	 */
	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestModelSecurity.class), PersistencyLayer.Module.INSTANCE, ModelService.Module.INSTANCE,
			SecurityConfigurationService.Module.INSTANCE));
	}

	/** Unreadable objects are withheld; a value without such objects is passed on as it is. */
	public void testReadFilter() {
		TLObject project;
		TLObject task;
		// Both objects are committed first, so the filter judges stored objects.
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction()) {
			project = create("Project", "name", "Apollo");
			task = create("Task", "title", "Launch");
			tx.commit();
		}
		// Under the test layer's rights, sec-reader can read Project objects but not Task objects.
		ModelSecurity reader = new ModelAccessRightsSecurity(person("sec-reader"));
		ReadFilter filter = ReadFilter.forSecurity(reader);
		assertEquals(List.of(project), filter.visible(List.of(project, task)));
		List<TLObject> readable = List.of(project);
		// When nothing has to be withheld, the filter returns the same list instance and not a
		// copy.
		assertSame(readable, filter.visible(readable));
		// An unreadable object yields null instead of a map of its attributes.
		assertNull(filter.attributesOf(task));
		assertEquals("Apollo", filter.attributesOf(project).get("name"));
		try {
			reader.requireWrite(project);
			fail("The reader may not write.");
		} catch (ToolSecurityException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Permission denied"));
		}
	}

	/** Of the run's staged changes, the guard refuses exactly those the person has no right to. */
	public void testPreCommitGuard() {
		// Everything is delegated to the unrestricted context except model security, which is that
		// of sec-editor.
		SecurityContext editor = new SecurityContextProxy(SecurityContext.UNRESTRICTED) {
			@Override
			public ModelSecurity modelSecurity() {
				return new ModelAccessRightsSecurity(person("sec-editor"));
			}
		};
		// Changes are staged in the begun scope and rolled back in finally, so the two new objects
		// are never committed.
		TransactionScope scope = new TransactionScope(new CancellationToken());
		scope.begin();
		try {
			TLObject project = create("Project", "name", "Gemini");
			project.tAddByName("tasks", create("Task", "title", "Dock"));

			// Two objects are created, a Project and a Task, but there is only one violation, the
			// Task. So sec-editor may create Projects but not Tasks.
			List<PreCommitGuard.Violation> violations = PreCommitGuard.forRun().check(editor, scope.changes());
			assertEquals(1, violations.size());
			assertEquals("tooltest:Task", violations.get(0).typeName());
			assertEquals("you attempted 'CREATE on objects of type 'tooltest:Task'' for 1 object without permission",
				PreCommitGuard.describe(violations));
		} finally {
			scope.rollback();
		}
	}

	/**
	 * Must run inside a transaction or scope. It looks up the type by its qualified name
	 * "tooltest:" plus the given name and sets one attribute.
	 */
	private static TLObject create(String type, String attribute, String value) {
		TLObject result = DynamicModelService.getFactoryFor("tooltest")
			.createObject((TLClass) TLModelUtil.findType("tooltest:" + type), null);
		result.tUpdateByName(attribute, value);
		return result;
	}

	/**
	 * Looks up the person by name first, so a second call in the same run reuses the person
	 * instead of creating another.
	 */
	private static Person person(String name) {
		Person person = PersonManager.getManager().getPersonByName(name);
		return person != null ? person : TestPerson.createPerson(name);
	}

}
