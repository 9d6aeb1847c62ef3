public class PendingAction
{
  GameScreen battle;
  int id;
  int startX;
  int startY;
  ItemTable owner;
  int targetX = -1;
  int targetY = -1;
  
  PendingAction(GameScreen battle, int id, int startX, int startY, ItemTable owner, int targetX, int targetY)
  {
    this.battle = battle;
    this.id = id;
    this.startX = startX;
    this.startY = startY;
    this.owner = owner;
    this.targetX = targetX;
    this.targetY = targetY;
  }
}
