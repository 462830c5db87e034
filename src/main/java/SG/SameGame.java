/*
 * Starts the game: makes a new Main the current frame, then calls its start with this application.
 */
package SG;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

// 起動クラス
public class SameGame
    extends IApplication
    {
        public void start()
        {
            Main main = new Main();
            Display.setCurrent(main);
            main.start(this);
        }
    }
