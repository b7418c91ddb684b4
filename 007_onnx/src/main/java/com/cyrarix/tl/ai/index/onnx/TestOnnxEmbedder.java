/*
 * Measures how well OnnxEmbedder matches German sentences to their English translations, plus two
 * checks that need no model. The two model tests first pass OnnxModelE2e.assumeEnabled, then build
 * an embedder from system properties through embedder and config, and close it with
 * try-with-resources. The retrieval test embeds all thirty English sentences as passages, embeds
 * each German sentence as a query, and counts how often the highest dot product falls on the
 * sentence at the same index. The other two tests always run: one expects an empty directory to be
 * refused when the embedder is built, the other expects a loader-thread error to reach the caller
 * unchanged.
 */
package com.cyrarix.tl.ai.index.onnx;

import com.cyrarix.basic.config.SimpleInstantiationContext;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.tl.ai.core.junit.AssumptionAwareRunner;
import com.cyrarix.tl.ai.index.lucene.Vectors;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;

import test.com.top_logic.basic.ModuleTestSetup;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * Messlatte für Embedding-Modelle: Übersetzte Sätze müssen zu ihrem Original finden.
 * 
 * <p>
 * Gemessen wird, ob deutsche Sätze zu ihren englischen Übersetzungen finden. Fällt ein Modell
 * unter den Schwellwert, zeigt der Test das mit einer Zahl und scheitert.
 * </p>
 * 
 * <p>
 * Die Tests mit Modell laufen nur mit <code>-Dtl.ai.index.model.e2e=true</code> und einem mit
 * <code>-Dtl.ai.index.model.dir</code> genannten Modellverzeichnis.
 * </p>
 */
@RunWith(AssumptionAwareRunner.class)
public class TestOnnxEmbedder extends TestCase {

	/** Dreißig deutsche Sätze. */
	private static final String[] DE = {
		"Die Grundplatte muss aus eloxiertem Aluminium gefertigt werden.",
		"Der Kunde wünscht eine Exportfunktion nach Excel für alle Berichte.",
		"Das Projektteam trifft sich jeden Dienstag zur Abstimmung der offenen Punkte.",
		"Die Lieferzeit für Sonderanfertigungen beträgt derzeit zwölf Wochen.",
		"Im Interview nannte die Leiterin der Fertigung fehlende Ersatzteile als größtes Risiko.",
		"Die Montage der Halterung erfolgt mit vier Schrauben M6.",
		"Der Datenschutzbeauftragte verlangt, dass personenbezogene Daten in der EU bleiben.",
		"Die bestehende Software wird seit zehn Jahren nicht mehr gewartet.",
		"Für die Migration der Altdaten ist ein eigenes Teilprojekt geplant.",
		"Die Anwender beklagen, dass die Suche zu viele irrelevante Treffer liefert.",
		"Das Budget für das erste Jahr ist auf zweihunderttausend Euro begrenzt.",
		"Die Freigabe einer Zeichnung erfordert zwei Unterschriften.",
		"Der Vertrieb möchte Angebote direkt aus dem Teilekatalog erzeugen.",
		"Die Prüfung der Schweißnähte erfolgt durch einen externen Gutachter.",
		"Wir haben vereinbart, die Schnittstelle zum ERP-System zuerst umzusetzen.",
		"Der Kaffeeautomat im dritten Stock ist seit Montag defekt.",
		"Die Abteilung Einkauf bestellt Normteile nur bei zwei Lieferanten.",
		"Das neue System soll auch auf Tablets in der Werkhalle laufen.",
		"Die Schulung der Mitarbeiter ist für das zweite Quartal vorgesehen.",
		"Die Toleranz der Bohrung beträgt plus minus fünf Hundertstel Millimeter.",
		"Ein Mitarbeiter schlug vor, die Stückliste automatisch zu prüfen.",
		"Die Geschäftsführung hat das Projekt im September genehmigt.",
		"Die Konstruktionsabteilung arbeitet mit zwei verschiedenen CAD-Systemen.",
		"Die Dokumentation der Prozesse liegt nur auf Papier vor.",
		"Der Wartungsvertrag läuft Ende des Jahres aus.",
		"Kunden reklamieren häufig falsch gelieferte Varianten.",
		"Die Rechte der Benutzer sollen pro Projekt vergeben werden.",
		"Das Lager hat keinen Überblick über die Bestände der Außenlager.",
		"Die Abnahme des Systems erfolgt nach einem vierwöchigen Testbetrieb.",
		"Der Betriebsrat muss der Einführung des Systems zustimmen." };

	/** Die dreißig englischen Übersetzungen, in derselben Reihenfolge wie {@link #DE}. */
	private static final String[] EN = {
		"The base plate must be made of anodised aluminium.",
		"The customer wants an export to Excel for all reports.",
		"The project team meets every Tuesday to align on the open items.",
		"The delivery time for custom-made parts is currently twelve weeks.",
		"In the interview, the head of production named missing spare parts as the biggest risk.",
		"The bracket is mounted with four M6 screws.",
		"The data protection officer requires that personal data stays in the EU.",
		"The existing software has not been maintained for ten years.",
		"A separate subproject is planned for migrating the legacy data.",
		"Users complain that the search returns too many irrelevant hits.",
		"The budget for the first year is limited to two hundred thousand euros.",
		"Releasing a drawing requires two signatures.",
		"Sales wants to create quotes directly from the parts catalogue.",
		"The welds are inspected by an external expert.",
		"We agreed to implement the interface to the ERP system first.",
		"The coffee machine on the third floor has been broken since Monday.",
		"The purchasing department orders standard parts from only two suppliers.",
		"The new system should also run on tablets on the shop floor.",
		"Staff training is planned for the second quarter.",
		"The tolerance of the bore is plus or minus five hundredths of a millimetre.",
		"An employee suggested checking the bill of materials automatically.",
		"Management approved the project in September.",
		"The design department works with two different CAD systems.",
		"The process documentation exists only on paper.",
		"The maintenance contract expires at the end of the year.",
		"Customers often complain about wrongly delivered variants.",
		"User rights should be assigned per project.",
		"The warehouse has no overview of the stock in the external warehouses.",
		"The system is accepted after a four-week trial operation.",
		"The works council must agree to the introduction of the system." };

	/**
	 * Findet eine deutsche Anfrage zum richtigen englischen Artefakt?
	 */
	public void testGermanFindsEnglish() throws Exception {
		// The check comes before embedder(), so a run without the switch is skipped rather than
		// failed on the missing directory property.
		OnnxModelE2e.assumeEnabled();
		try (OnnxEmbedder embedder = embedder()) {
			// Index j of this list must line up with index j of EN and DE, because a hit is
			// counted only when the best index equals the query's own index.
			List<float[]> english = embedder.embedPassages(List.of(EN));

			int top1 = 0;
			for (int i = 0; i < DE.length; i++) {
				float[] query = embedder.embedQuery(DE[i]);
				int best = -1;
				// -2 lies below -1, the smallest dot product two unit-length vectors can have, so
				// the first English vector always replaces it.
				float bestScore = -2;
				for (int j = 0; j < english.size(); j++) {
					float score = Vectors.dot(query, english.get(j));
					// The strict comparison keeps the earlier index on a tie, so a tie between the
					// translation and an earlier sentence counts as a miss.
					if (score > bestScore) {
						bestScore = score;
						best = j;
					}
				}
				if (best == i) {
					top1++;
				}
			}

			System.out.println("German to English, top 1: " + top1 + " of " + DE.length + " ("
				+ embedder.modelId() + ")");
			// 28 of 30 allows at most two misses; for example, 27 of 30 correct fails with the
			// message "Top 1 was 27 of 30".
			assertTrue("Top 1 was " + top1 + " of " + DE.length, top1 >= 28);
		}
	}

	/** Ein Text für sich wird genauso eingebettet wie im Stapel. */
	public void testBatchEqualsSingle() throws Exception {
		OnnxModelE2e.assumeEnabled();
		try (OnnxEmbedder embedder = embedder()) {
			// The English sentences are embedded once as a whole batch and then one at a time, so
			// a sentence's vector must not depend on the other texts embedded with it.
			List<String> texts = new ArrayList<>(List.of(EN));
			List<float[]> batch = embedder.embedPassages(texts);
			// Only the first three sentences are embedded again on their own, which keeps the
			// extra model calls to three.
			for (int i = 0; i < 3; i++) {
				float[] single = embedder.embedPassages(List.of(texts.get(i))).get(0);
				// A dot product within 0.001 of 1.0 expects both vectors to have unit length and
				// point the same way.
				assertEquals(1.0, Vectors.dot(single, batch.get(i)), 0.001);
			}
		}
	}

	/** Ein Verzeichnis ohne Modell wird schon beim Bau mit einer verständlichen Meldung abgewiesen. */
	public void testMissingModelIsRefused() throws Exception {
		// The directory is freshly created and empty, so model.onnx cannot be present; the finally
		// block removes it whatever the outcome.
		Path empty = Files.createTempDirectory("tl-ai-index-onnx-empty");
		try {
			// Pooling CLS and 8 dimensions only satisfy the configuration, since construction is
			// expected to stop at the missing file.
			new OnnxEmbedder(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY, config(empty.toString(),
				"model.onnx", "CLS", 8, "", ""));
			fail("A model directory without a model must be refused.");
		} catch (IllegalArgumentException ex) {
			// The message must name the file it looked for, so the assertion checks for
			// "model.onnx" in it.
			assertTrue(ex.getMessage(), ex.getMessage().contains("model.onnx"));
		} finally {
			Files.delete(empty);
		}
	}

	/**
	 * Ein Fehler auf dem Lade-Faden erreicht den Aufrufer unverändert.
	 */
	public void testNativeLibraryThatDoesNotLoad() throws Exception {
		// A fixed instance lets assertSame check that the caller gets the very same Error object,
		// not a wrapped or rebuilt one.
		UnsatisfiedLinkError failure = new UnsatisfiedLinkError("libonnxruntime.so: Error loading shared library");
		try {
			// The task throws straight away, so onLoaderThread has to pass an Error thrown on
			// another thread back to the calling thread.
			OnnxEmbedder.onLoaderThread(() -> {
				throw failure;
			});
			fail("The failure of the loader thread must reach the caller.");
		} catch (UnsatisfiedLinkError ex) {
			assertSame(failure, ex);
		}
	}

	private static OnnxEmbedder embedder() {
		// Only the directory is required; file, pooling, dimensions and prefixes fall back to
		// model_int8.onnx, CLS, 768, "query: " and an empty passage prefix.
		String dir = System.getProperty("tl.ai.index.model.dir");
		// Reached only after the switch is on, so a missing directory then fails the test instead
		// of skipping it.
		assertNotNull("Name the model directory with -Dtl.ai.index.model.dir=...", dir);
		return new OnnxEmbedder(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY, config(dir,
			System.getProperty("tl.ai.index.model.file", "model_int8.onnx"),
			System.getProperty("tl.ai.index.model.pooling", "CLS"),
			Integer.getInteger("tl.ai.index.model.dimensions", 768),
			System.getProperty("tl.ai.index.model.query-prefix", "query: "),
			System.getProperty("tl.ai.index.model.passage-prefix", "")));
	}

	/**
	 * Builds the configuration item by setting each property through the descriptor by name, so
	 * the names used here must be the property names declared in OnnxEmbedder.Config.
	 */
	private static OnnxEmbedder.Config<OnnxEmbedder> config(String dir, String file, String pooling,
			int dimensions, String queryPrefix, String passagePrefix) {
		OnnxEmbedder.Config<OnnxEmbedder> config =
			TypedConfiguration.newConfigItem(OnnxEmbedder.Config.class);
		config.update(config.descriptor().getProperty("model-dir"), dir);
		config.update(config.descriptor().getProperty("model-file"), file);
		// Pooling.valueOf needs an exact constant name, so an unknown value of
		// tl.ai.index.model.pooling ends in an IllegalArgumentException before the embedder is
		// built.
		config.update(config.descriptor().getProperty("pooling"), OnnxEmbedder.Pooling.valueOf(pooling));
		config.update(config.descriptor().getProperty("dimensions"), dimensions);
		config.update(config.descriptor().getProperty("query-prefix"), queryPrefix);
		config.update(config.descriptor().getProperty("passage-prefix"), passagePrefix);
		// The batch size is fixed at 16 rather than read from a property.
		config.update(config.descriptor().getProperty("batch-size"), 16);
		return config;
	}

	public static Test suite() {
		// The suite runs inside the module setup, wrapped with a thread context by
		// ServiceTestSetup.
		return ModuleTestSetup.setupModule(ServiceTestSetup.withThreadContext(
			new TestSuite(TestOnnxEmbedder.class)));
	}
}
