/*
 * Shows and persists a descending list of scores with names. The constructor sizes both arrays to
 * the number of rows that fit below the title and header, and paint lays out the same header
 * height. addScore inserts a score and highlights its row. Any key returns to the menu.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas (full screen form) displaying high scores list.
 */
public class HighScoresCanvas extends BaseCanvas
  implements Persistable
{
  private static final Font rowFont =
    Font.getFont(Font.FACE_PROPORTIONAL, 
                 Font.STYLE_PLAIN, 
                 Font.SIZE_SMALL);

  public static int backgroundColor = 0xffffff;
  public static int textColor = 0;
  /**
   * Number of filled entries, from 0 to maxRows; array slots past it are ignored by paint and
   * writeTo.
   */
  private int scoreCount = 0;
  /**
   * Row drawn highlighted; -1 means none.
   */
  public int selectedRow = -1;

  private long [] scores = null;
  private String [] names = null;
  private String title = null;
  private Image headerImage = null;
  private int width = 0;
  private int height = 0;
  private int rowHeight = 0;
  private int maxRows = 0;

  public HighScoresCanvas(AppMidlet app)
  {
    super(app);
    title = app.getString("high_scores.title");
    headerImage = 
      app.loadImageByKey("high_scores.img");
    width = getWidth();
    height = getHeight();
    rowHeight = rowFont.getHeight();

    int top = 0;

    if (title != null)
    {
      top = rowHeight;
    }

    if (headerImage != null)
    {
      top += headerImage.getHeight() + 1;
    } else
    {
      top += 2;
    }

    // For example, with height 208, rowHeight 14, a title and a 40-pixel header image: top = 14 +
    // 41 = 55, so maxRows = 153 / 14 = 10.
    maxRows = (height - top) / rowHeight;
    scores = new long[maxRows];
    names = new String[maxRows];
  }
  

  public void writeTo(DataOutputStream out)
    throws IOException
  {
    out.writeInt(scoreCount);
 
    for (int i = 0; i < scoreCount; ++i)
    {
      out.writeLong(scores[i]);
      out.writeUTF(names[i]);
    }
  }

  public void readFrom(DataInputStream in)
    throws IOException
  {
    // The stored count is capped to this screen's capacity: with a stored count of 12 and maxRows
    // 10, only the first ten pairs are read and the rest of the stream is ignored.
    scoreCount = Math.min(in.readInt(), maxRows);

    for (int i = 0; i < scoreCount; ++i)
    {
      scores[i] = in.readLong();
      names[i] = in.readUTF();
    }
  }

  protected void paint(Graphics g)
  {
    g.setFont(rowFont);
    g.setColor(backgroundColor);
    g.fillRect(0, 0, width, height);
    g.setColor(textColor);

    int top = 0;

    if (title != null)
    {
      g.drawString(title, width / 2, 0, Graphics.HCENTER | Graphics.TOP);
      top += rowHeight;
    }

    if (headerImage != null)
    {
      g.drawImage(headerImage, 0, top, Graphics.TOP | Graphics.LEFT);
      top += headerImage.getHeight() + 1;
    } else
    {
      g.drawLine(5, top, width - 5, top);
      top += 2;
    }

    for (int i = 0; i < scoreCount; ++i)
    {
      g.setColor(textColor);

      // The highlighted row is filled with the text colour and its text drawn in the background
      // colour.
      if (i == selectedRow)
      {
        g.fillRect(5, top, width - 10, rowHeight);
        g.setColor(backgroundColor);
      }
      g.drawString((i + 1) + ". " + scores[i], 5, top, Graphics.TOP | Graphics.LEFT);
      g.drawString(names[i], width - 5, top, Graphics.TOP | Graphics.RIGHT);

      top += rowHeight;
    }
  }

  protected void keyPressed(int keyCode)
  {
    app.showMenu();
  }

  /**
   * Inserts a score in descending order and highlights its row.
   */
  public void addScore(long score, String name)
  {
    // When the list is full, a score below the last entry is rejected and nothing is highlighted;
    // an equal score replaces the last entry. Example: full list [900, 500, 300], add 600. The
    // slot starts at 2; 500 < 600 shifts into slot 2; 900 is not less, so the loop stops and 600
    // goes to slot 1, giving [900, 600, 500]. Because the comparison is strict, a score equal to
    // an existing one goes below it.
    if (scoreCount < maxRows)
    {
      ++scoreCount;
    } else
    {
      if (score < scores[maxRows - 1])
      {
        selectedRow = -1;
        repaint();
        return;
      }
    }

    int slot = scoreCount - 1;

    while ((slot > 0) && (scores[slot - 1] < score))
    {
      scores[slot] = scores[slot - 1];
      names[slot] = names[slot - 1];
      slot--;
    }

    scores[slot] = score;
    names[slot] = name;
    selectedRow = slot;
    repaint();
  }
}
