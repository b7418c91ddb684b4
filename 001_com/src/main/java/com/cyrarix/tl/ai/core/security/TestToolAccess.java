package com.cyrarix.tl.ai.core.security;

import java.util.Map;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.model.security.SecurityConfigurationService;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.ToolResult;
import com.cyrarix.tl.ai.tool.api.ToolSchema;

import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * Test of the tool access rules a run gets from the {@link AiToolAccessService}: the baseline of
 * core's layer, the role grants and denies of the test layer, the administrator and the background
 * ceiling.
 */
public class TestToolAccess extends BasicTestCase {

	private static final Tool READ = tool("readData", "data.read");

	private static final Tool WRITE = tool("writeData", "data.write");

	private static final Tool CHANGE = tool("changeData", "data.write");

	private static final Tool ASK = tool("askUser", "interaction");

	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestToolAccess.class), SecurityConfigurationService.Module.INSTANCE,
			AiToolAccessService.Module.INSTANCE));
	}

	/** A grant of a role allows, its deny wins over the grant, and the baseline serves every role. */
	public void testRoles() {
		EffectiveToolAccess editor = access(person("sec-editor"), false);
		assertEquals(ToolAccessRule.roleGrant("sec-editor", "data.write"), editor.explain(WRITE).decidedBy());
		ToolAccessExplanation denied = editor.explain(CHANGE);
		assertFalse(denied.allowed());
		assertEquals(ToolAccessRule.roleDeny("sec-editor", "changeData"), denied.decidedBy());
		assertEquals(ToolAccessRule.roleGrant("sec-editor", "data.write"), denied.overridden());

		EffectiveToolAccess reader = access(person("sec-reader"), false);
		assertEquals(ToolAccessRule.baseline("data.read"), reader.explain(READ).decidedBy());
		assertEquals(ToolAccessRule.Kind.NOT_GRANTED, reader.explain(WRITE).decidedBy().kind());
		assertTrue(reader.explain(ASK).allowed());
		assertFalse(reader.explainCapability("data.write").allowed());
	}

	/** The administrator may use everything, and the policy's denial stays visible. */
	public void testAdministrator() {
		ToolAccessExplanation explanation = access(PersonManager.getManager().getRoot(), false).explain(CHANGE);
		assertTrue(explanation.allowed());
		assertEquals(ToolAccessRule.adminBypass(), explanation.decidedBy());
		assertEquals(ToolAccessRule.Kind.NOT_GRANTED, explanation.overridden().kind());
	}

	/** Unattended, only what the background allow-list names stays allowed. */
	public void testBackground() {
		EffectiveToolAccess editor = access(person("sec-editor"), true);
		ToolAccessExplanation write = editor.explain(WRITE);
		assertFalse(write.allowed());
		assertEquals(ToolAccessRule.backgroundCeiling("data.write"), write.decidedBy());
		assertTrue(editor.explain(READ).allowed());
	}

	private static EffectiveToolAccess access(Person person, boolean background) {
		return ToolAuthorization.forRun(person, background, new ModelAccessRightsSecurity(person)).access();
	}

	private static Person person(String name) {
		Person person = PersonManager.getManager().getPersonByName(name);
		return person != null ? person : TestPerson.createPerson(name);
	}

	private static Tool tool(String name, String group) {
		return new Tool() {
			@Override
			public String name() {
				return name;
			}

			@Override
			public String group() {
				return group;
			}

			@Override
			public String description() {
				return name;
			}

			@Override
			public ToolSchema schema() {
				return null;
			}

			@Override
			public ToolMode mode() {
				return ToolMode.READ;
			}

			@Override
			public ToolResult execute(Map<String, Object> arguments, ToolExecutionContext context) {
				return null;
			}
		};
	}

}
