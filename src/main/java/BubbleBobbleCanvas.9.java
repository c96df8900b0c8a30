import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

class BubbleBobbleCanvas extends FullCanvas {

  // サウンド処理用のバッファ
  private static Sound[] soundPool = new Sound[4];

  // MIDlet のインスタンス
  public static BubbleBobble game;

  // スクリーンID
  public byte screenState = -2;
  private static int phase;

  private static int counter = 0;
  public int inputFlags;

  private static boolean paintDone;

  private static boolean confirmExit = false;

  // サウンドのロード
  private static void loadSound(String fileName, byte soundIndex) {
    // Each slot loads once; a failed load leaves it null, so a later call tries again.
    if (null == BubbleBobbleCanvas.soundPool[soundIndex]) {
      try {
        DataInputStream dataInputStream = new DataInputStream(Class.forName("BubbleBobble").getResourceAsStream(fileName));
        // Skip the first 4 header bytes; the next 4 hold the data size, little-endian. E.g. bytes
        // 10,39,0,0 give 10000 + 8 = 10008 bytes to read.
        dataInputStream.readInt();
        int int1 = dataInputStream.read();
        int int2 = dataInputStream.read();
        int int3 = dataInputStream.read();
        // リトルエンディアンのサイズ + ヘッダ 8 バイト
        int soundSize = (dataInputStream.read() << 24) + (int3 << 16) + (int2 << 8) + (int1 << 0) + 8;
        dataInputStream.close();

        // Reopen the resource, because the first stream is past the header and the buffer must
        // start at byte 0.
        DataInputStream dataInputStream2 = new DataInputStream(Class.forName("BubbleBobble").getResourceAsStream(fileName));
        byte[] array2 = new byte[soundSize];
        dataInputStream2.read(array2, 0, soundSize);
        dataInputStream2.close();
        BubbleBobbleCanvas.soundPool[soundIndex] = new Sound(array2, 5);
        BubbleBobbleCanvas.soundPool[soundIndex].init(array2, 5);
      }
      catch (Exception ex) {}
      System.gc();
    }
  }

  // アプリが隠れたときに呼び出されるメソッド
  protected final void hideNotify() {
      if (  -4 == screenState) {
          return;
      }


      // ポーズや終了確認を行う
    if (2 == screenState || 100 == screenState && BubbleBobbleCanvas.confirmExit || 101 == screenState && BubbleBobbleCanvas.confirmExit || 102 == screenState && BubbleBobbleCanvas.confirmExit || 103 == screenState && BubbleBobbleCanvas.confirmExit || 104 == screenState && BubbleBobbleCanvas.confirmExit) {
      // Screen 2 always sets the flag; screens 100 to 104 keep it only if already set. Clearing
      // input stops keys staying held.
      BubbleBobbleCanvas.confirmExit = true;
      this.inputFlags = 0;
    }
    else {
      BubbleBobbleCanvas.confirmExit = false;
    }
  }

    // アプリが表示されたときに呼び出されるメソッド
    protected final void showNotify()
    {
            if((-4) == screenState) {
                return;
            }

        BubbleBobbleCanvas.paintDone = true;
        if (0 < screenState) {
            resumeScreen();
        }
        repaint();
        serviceRepaints();
    }

}
