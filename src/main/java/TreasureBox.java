/**
 * Box record built with its game, x and y, type, ItemTable item, direction and id; the only
 * constructor sets every field.
 */
public class TreasureBox
{
  GameScreen game;
  int x;
  int y;
  int boxType;
  ItemTable item;
  int direction = -1;
  int boxId = -1;
  
  TreasureBox(GameScreen game, int x, int y, int boxType, ItemTable item, int direction, int boxId)
  {
    this.game = game;
    this.x = x;
    this.y = y;
    this.boxType = boxType;
    this.item = item;
    this.direction = direction;
    this.boxId = boxId;
  }
}
