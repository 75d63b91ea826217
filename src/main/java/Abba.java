/*
 * Plays an MP3 file while analysing the line-in signal, not the file, with an FFT and a beat
 * detector, and draws a pulsing 3D ring in response. A title screen stays up until the first mouse
 * release starts playback. Each frame then finds the loudest frequency, reads the snare, kick and
 * hat onsets, and draws from log-spaced band averages. The BeatDetect instance is fed from both
 * the audio thread and the draw thread, so every detect call locks on it. The sketch exits once
 * playback ends.
 */
import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;
import ddf.minim.analysis.FFT;

import java.util.ArrayList;

import processing.core.PApplet;

public class Abba extends PApplet {
	int r = 100;
	int dr = 7;
	float angle = 30;
	float inc = 0.0005f;

	Minim minim;
	AudioPlayer player;
	AudioInput in;
	FFT fft;

	FFT fftLin;
	FFT fftLog;
	BeatDetect beat;
	BeatDetect beatF;
	BeatListener bl;
	BeatListener bl2;
	int sampleRate = 44100;
	float volGauche = 0;
	float volDroit = 0;
	/**
	 * Sized to the Nyquist limit, 22050 entries, so that findNote can store one amplitude per
	 * whole hertz.
	 */
	float[] max = new float[sampleRate / 2];
	float maximum, frequency, avg = 255;

	float valeur = 0;

	float minFreq = 0, maxFreq = 15;

	boolean tempo = false, range = false;

	String note;
	int n, c;
	float hertz, midi;

	int noteNumber;

	float kickSize, snareSize, hatSize;

	boolean hat, kick, snare;

	boolean premiere = false;

	float a;
	float b;
	float x;
	float y;

	ArrayList<Float> listeA = new ArrayList<Float>();
	ArrayList<Float> listeB = new ArrayList<Float>();
	ArrayList<Float> listeX = new ArrayList<Float>();
	ArrayList<Float> listeY = new ArrayList<Float>();

	public void setup() {
		minim = new Minim(this);
		in = minim.getLineIn(Minim.STEREO, 2048, sampleRate);
		player = minim.loadFile("Abba.mp3", 2048);

		fft = new FFT(in.mix.size(), sampleRate);

		fftLog = new FFT(in.bufferSize(), in.sampleRate());
		// Groups bands with a smallest octave width of 22 Hz and three bands per octave.
		fftLog.logAverages(22, 3);

		beatF = new BeatDetect(in.bufferSize(), sampleRate);
		// Sets the minimum gap, in milliseconds, between two reported onsets.
		beatF.setSensitivity(100);
		hatSize = 64;
		snareSize = 64;
		kickSize = 64;

		bl = new BeatListener(beatF, in);
	}

	public void draw() {
		if (premiere == false) {
			background(0);
			textSize(36);
			translate(width / 2, height / 2);
			fill(255, 180, 8);
			text("Gimme! Gimme! Gimme! (A Man After Midnight)", -410, 0);
			textSize(36);
			text("Abba - 1979", -130, 60);
			textSize(16);
			text("Marc Lefort - 2018", 250, 350);
			println("premiere======" + premiere);
		}
		if (premiere) {
			background(50, 30);
			frameRate(25);
			listeA = new ArrayList<Float>();
			listeB = new ArrayList<Float>();
			listeX = new ArrayList<Float>();
			listeY = new ArrayList<Float>();

			findNote();

			for (int i = 0; i < 24; i++) {
				if (beatF.isOnset(i) == true)
				{
					tempo = true;
				} else {
					tempo = false;
				}
			}

			int lowBand = 15;
			int highBand = 25;
			int numberOfOnsetsThreshold = 1;
			if (beatF.isRange(lowBand, highBand, numberOfOnsetsThreshold)) {
				range = true;
			} else {
				range = false;
			}

			// The checks run in this order, so a hat clears the snare and kick flags set just
			// before it. A frame with no hat only clears hat, so snare or kick keeps deciding the
			// rotation below.
			if (beatF.isSnare()) {
				spotLight(255, 0, 0, -70, 300, 100, 0, 0, -1, PI / 2, 30);
				snare = true;
				hat = false;
				kick = false;
			}

			if (beatF.isKick()) {
				spotLight(255, 200, 255, 900, 500, 500, 0, 0, -1, PI / 2, 100);
				snare = false;
				hat = false;
				kick = true;
			}
			if (beatF.isHat()) {
				hat = true;
				snare = false;
				kick = false;

				spotLight(0, 255, 255, 400, 600, 200, 0, 0, -1, PI / 2, 50);
			} else {
				hat = false;
			}
			synchronized (beatF) {
				beatF.detect(in.mix);
			}

			volGauche = in.left.level();
			volDroit = in.right.level();
			// Pushes the scene deeper as the loudest frequency rises: 440 Hz moves it 176 units.
			translate(width / 2, height / 2, 0.4f * frequency);


			if (hat) {
				rotateY(angle + inc);
			} else if (snare) {
				rotateX(angle + inc);

			} else {
				rotateZ(angle - inc);
			}
			fill(255, 80);
			ellipse(0 + avg * 1000, 0 + avg * 1500, 800 * volGauche, frequency);
			noFill();

			fftLog.forward(in.mix);
			beginShape();
			stroke(255, 100, frequency);
			strokeWeight(1 + avg / 2);
			for (int i = 0; i < fftLog.avgSize(); i++) {
				r = (int) random(10f, 200f);
				dr = (int) random(10f, 200f);
				avg = fftLog.getAvg(i);

				// Integer division puts the bands at whole-degree angles around a circle.
				float ang = i * 360 / fftLog.avgSize();
				x = r * cos(radians(ang));
				listeX.add(x);
				y = r * sin(radians(ang));
				listeY.add(y);
				// The radius is remapped around a random r by up to dr: an average of 0 lands on
				// r, and 1 lands on r+dr.
				a = map(avg, -1, 1, r - dr, r + dr) * cos(radians(ang));
				listeA.add(a);
				b = map(avg, -1, 1, r - dr, r + dr) * sin(radians(ang));
				listeB.add(b);
				vertex(a, b);
				pushMatrix();
				stroke(255);
				strokeWeight(2 + avg);
				point(a, b);
				if (avg > 60) {
					noStroke();
					fill(255, 220, 200, 50);
					sphere(a);
				}
				popMatrix();
			}
			endShape();

			// This loop reads the lists by band index, which is why they are rebuilt at the start
			// of each frame.
			pushMatrix();
			translate(width / 2, height / 2, 0.4f * frequency);
			if (hat) {
				rotateY(angle - inc);
			} else if (snare) {
				rotateX(angle + inc);

			}
			for (int i = 0; i < fftLog.avgSize(); i++) {
				strokeWeight(1 + avg * 100);
				stroke(255, a, b, frequency / 10);
				float xbis = listeX.get(i);
				float ybis = listeY.get(i);
				float abis = listeA.get(i);
				float bbis = listeB.get(i);
				line(xbis, ybis, abis, bbis);
			}

			popMatrix();

			// Grows by one radian per frame at 25 fps, so the rotation spins quickly.
			inc = inc + 1.00f;



		}

		if (!player.isPlaying() && premiere == true) {
			stop();
			exit();
		}
	}

	public void findNote() {

		fft.forward(in.mix);
		// The loop asks for the amplitude at each whole frequency from 0 to 22049 Hz. The last
		// index that holds the peak becomes frequency.
		for (int f = 0; f < sampleRate / 2; f++) {
			max[f] = fft.getFreq(f);
		}
		maximum = max(max);

		for (int i = 0; i < max.length; i++) {

			if (max[i] == maximum) {
				frequency = i;
			}
		}
		// Turns hertz into a MIDI number, where 69 stands for 440 Hz. For example, a frequency of
		// 446 gives 69.
		midi = 69 + 12 * (log((frequency - 6) / 440) / log(2));
		n = (int) midi;


		if (!player.isPlaying()) {
			stop();
			exit();
		}
	}

	public void mouseReleased() {
		// The guard means only the first release starts playback.
		if (premiere == false) {
			premiere = true;
			player.play();
		}
	}

	@Override
	public void stop() {
		// Releases the line input before Minim and PApplet shut down.
		in.close();
		minim.stop();

		super.stop();
	}


	class BeatListener implements AudioListener {
		private BeatDetect beat;
		AudioInput in;

		/**
		 * The listener registers itself on construction. Both callbacks ignore the samples they
		 * are given and analyse in.mix.
		 */
		BeatListener(BeatDetect beat, AudioInput in) {
			this.in = in;
			this.in.addListener(this);
			this.beat = beat;
		}

		public void samples(float[] samps) {
			synchronized (beat) {
				beat.detect(in.mix);
			}
		}

		public void samples(float[] sampsL, float[] sampsR) {
			synchronized (beat) {
				beat.detect(in.mix);
			}
		}
	}
	
	public void settings() {
		// Uses the OpenGL renderer, which the 3D translate, lights and sphere calls need.
		size(1024, 768, OPENGL);
	}
	
	static public void main(String[] passedArgs) {
		String[] appletArgs = new String[] { "--present", "--window-color=#FFFFFF", "--stop-color=#cccccc", "Abba" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
