/*
 * Checks that AiIndexService, whose configured embedder fails while it is being constructed, still
 * comes up in the test and reports through embedderProblem() a message that names the cause. The
 * config helper nests an embedder configuration with the given implementation class and eight
 * dimensions into a fresh service configuration. Two embedders share a failing base: one throws a
 * linkage Error and one throws a runtime exception, and both do so after the base constructor has
 * run. The suite runs each test inside a module setup wrapped around a thread context.
 */
package com.cyrarix.tl.ai.index;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.SimpleInstantiationContext;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.tl.ai.index.embed.AbstractEmbedder;
import com.cyrarix.tl.ai.index.embed.EmbeddingException;

import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import test.com.top_logic.basic.ModuleTestSetup;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * The embedder cannot always be created. The service must then search words only and say why.
 */
public class TestAiIndexServiceEmbedder extends TestCase {

	/**
	 * The native library cannot be loaded.
	 */
	public void testNativeLibraryThatDoesNotLoad() {
		// The test expects this constructor to return normally even though creating the embedder
		// throws.
		AiIndexService service = new AiIndexService(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY,
			config(NativeLessEmbedder.class));

		String problem = service.embedderProblem();
		assertNotNull("The service must say why it searches words only.", problem);
		// The message must carry the library path from the UnsatisfiedLinkError thrown by
		// NativeLessEmbedder, not just a generic text.
		assertTrue(problem, problem.contains("libnative-less.so"));
	}

	/**
	 * No embedding model is present.
	 */
	public void testModelThatIsNotThere() {
		AiIndexService service = new AiIndexService(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY,
			config(MissingModelEmbedder.class));

		String problem = service.embedderProblem();
		assertNotNull("The service must say why it searches words only.", problem);
		assertTrue(problem, problem.contains("model.onnx"));
	}

	private static AiIndexService.Config<?> config(Class<? extends AbstractEmbedder<?>> embedder) {
		AiIndexService.Config<?> config = TypedConfiguration.newConfigItem(AiIndexService.Config.class);
		AbstractEmbedder.Config embedderConfig = TypedConfiguration.newConfigItem(AbstractEmbedder.Config.class);
		embedderConfig.setImplementationClass(embedder);
		// Properties are set through the descriptor by name, because the generic config interfaces
		// are used here without typed setters.
		embedderConfig.update(embedderConfig.descriptor().getProperty("dimensions"), 8);
		config.update(config.descriptor().getProperty("embedder"), embedderConfig);
		return config;
	}

	/**
	 * An embedder whose native dependency cannot be loaded.
	 */
	public static class NativeLessEmbedder extends FailingEmbedder {

		/** Creates a {@link NativeLessEmbedder}. */
		@CalledByReflection
		public NativeLessEmbedder(InstantiationContext context, AbstractEmbedder.Config<?> config) {
			super(context, config);

			// UnsatisfiedLinkError is an Error, not an Exception, so the service's handling must
			// catch more than Exception for this test to pass.
			throw new UnsatisfiedLinkError("/tmp/libnative-less.so: Error loading shared library libstdc++.so.6: No such file or directory");
		}

	}

	/**
	 * An embedder without a model.
	 */
	public static class MissingModelEmbedder extends FailingEmbedder {

		/** Creates a {@link MissingModelEmbedder}. */
		@CalledByReflection
		public MissingModelEmbedder(InstantiationContext context, AbstractEmbedder.Config<?> config) {
			super(context, config);

			// Unlike the native case, this failure is an ordinary runtime exception.
			throw new IllegalArgumentException("The embedding model needs /models/model.onnx.");
		}

	}

	/**
	 * Base for embedders that fail when they are constructed.
	 */
	public static abstract class FailingEmbedder extends AbstractEmbedder<AbstractEmbedder.Config<?>> {

		protected FailingEmbedder(InstantiationContext context, AbstractEmbedder.Config<?> config) {
			super(context, config);
		}

		@Override
		public String modelId() {
			return "failing";
		}

		/**
		 * Both subclasses throw in their constructors, so this method is never reached for them.
		 */
		@Override
		protected List<float[]> embedBatch(List<String> texts) throws EmbeddingException {
			throw new EmbeddingException("Not created.");
		}

	}

	/**
	 * The set-up of this test.
	 */
	public static Test suite() {
		return ModuleTestSetup.setupModule(ServiceTestSetup.withThreadContext(new TestSuite(TestAiIndexServiceEmbedder.class)));
	}

}
