public final class PackedStats {
	public short hp, attack, defense, speed, luck;
	public byte level, rank, kind;
}
