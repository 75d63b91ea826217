/*
 * Drives a live Abba sketch from JUnit: each test starts it, waits for frames, posts clicks and
 * plays tones through the sketch's own line-out, then polls its fields. start() must see drawn
 * frames before any test body runs. end() exits only a sketch that has not exited by itself. Every
 * wait polls each 10 ms and fails after 60 seconds.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ddf.minim.AudioListener;
import ddf.minim.ugens.Oscil;
import ddf.minim.ugens.Waves;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

// Runs the sketch as its main() does, in a window, under stubs/headless: the line-in hears what its Minim plays.
public class AbbaTest {
	/**
	 * Counted down once by exitActual, so tests and end() can tell whether the sketch has shut
	 * down.
	 */
	CountDownLatch exited = new CountDownLatch(1);
	Abba abba = new Abba() {
		@Override
		public void exitActual() {
			// the JVM lives on: a later frame must not dispose again, which stops the next sketch's animator too
			exitCalled = false;
			exited.countDown();
		}
	};

	@BeforeEach
	void start() throws InterruptedException {
		PApplet.runSketch(new String[] { "Abba" }, abba);
		waitFor(() -> abba.frameCount > 5, "the title screen");
	}

	@AfterEach
	void end() throws InterruptedException {
		// Skipped after a test such as the end-of-song one, where the sketch already exited and
		// the latch is at zero.
		if (exited.getCount() > 0) {
			abba.exit();
			assertTrue(exited.await(60, SECONDS));
			abba.stop();
		}
	}

	static void waitFor(BooleanSupplier done, String what) throws InterruptedException {
		// The assertion turns a hang into a failure that names what was awaited.
		long limit = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < limit, "waited too long for " + what);
			Thread.sleep(10);
		}
	}

	void click() {
		// A left-button RELEASE at x 500, y 400 with click count 1, queued for the sketch's own
		// thread.
		abba.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, 500, 400, PApplet.LEFT, 1));
	}

	Oscil play(float hertz) throws InterruptedException {
		Oscil tone = new Oscil(hertz, 0.8f, Waves.SINE);
		tone.patch(abba.minim.getLineOut());
		// Returns only once the mixed line-in level exceeds 0.1, so the tone is already
		// measurable.
		waitFor(() -> abba.in.mix.level() > 0.1f, "the line-in to hear the tone");
		return tone;
	}

	void framesPass(int frames) throws InterruptedException {
		// Fixed once: with frameCount 40 and frames 3, it waits until the count exceeds 43.
		int last = abba.frameCount + frames;
		waitFor(() -> abba.frameCount > last, frames + " frames");
	}

	@Test
	void startShowsTheTitleAndWaits() {
		assertFalse(abba.premiere);
		assertNotNull(abba.in);
		assertNotNull(abba.player);
		assertFalse(abba.player.isPlaying());
	}

	@Test
	void clickStartsTheSongAndTheSpectrumRing() throws InterruptedException {
		click();
		int points = abba.fftLog.avgSize();
		waitFor(() -> abba.listeA.size() == points && abba.listeB.size() == points
				&& abba.listeX.size() == points && abba.listeY.size() == points, "the spectrum ring");
		assertTrue(abba.premiere);
		assertTrue(abba.player.isPlaying());
		int position = abba.player.position();
		click();
		framesPass(2);
		// A position that did not go backwards shows the second click did not rewind the player.
		assertTrue(abba.player.position() >= position, "the second click restarted the song");
	}

	@Test
	void bassBurstsOnTheLineInAreKicks() throws InterruptedException {
		Oscil bursts = new Oscil(4, 0.4f, Waves.SQUARE);
		// An offset of 0.4 on an amplitude of 0.4 swings the square between 0 and 0.8, so the 60
		// Hz tone pulses four times a second.
		bursts.offset.setLastValue(0.4f);
		bursts.patch(play(60).amplitude);
		click();
		waitFor(() -> abba.kick, "a kick");
	}

	@Test
	void theNoteIsTheLoudestFrequencyOfTheLineIn() throws InterruptedException {
		play(880);
		click();
		framesPass(3);
		// The tolerance is 44100 / 2048, about 21.5 Hz.
		assertEquals(880, abba.frequency, 44100f / 2048);
		assertEquals(81, abba.n);
	}

	@Test
	void theEndOfTheSongClosesTheLineInAndExits() throws InterruptedException {
		AtomicInteger buffers = new AtomicInteger();
		abba.in.addListener(new AudioListener() {
			public void samples(float[] samps) {
				buffers.incrementAndGet();
			}

			public void samples(float[] sampsL, float[] sampsR) {
				buffers.incrementAndGet();
			}
		});
		click();
		assertTrue(exited.await(60, SECONDS), "the sketch did not exit");
		assertFalse(abba.player.isPlaying());
		int heard = buffers.get();
		// If no buffer arrives in this half second, the line-in counts as closed.
		Thread.sleep(500);
		assertEquals(heard, buffers.get(), "the line-in is still open");
	}
}
