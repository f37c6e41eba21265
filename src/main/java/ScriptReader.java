import java.io.DataInputStream;

/**
 * Steps through a script of 4-byte blocks and hands each block to BattleScene.executeStep. A
 * delay, a pause or an unfinished child reader holds it back.
 */
final class ScriptReader {
    int[] stateStack = new int[32];
    boolean finished;
    boolean looping;
    boolean paused;
    byte[] scriptData;
    int dataLength;
    int dataPos;
    int blockIndex;
    int delayCount;
    ScriptReader child;
    int actorX;
    int actorY;

    public ScriptReader(int resourceId, int flags) {
        this.stateStack[0] = -2;
        this.finished = false;
        this.looping = false;
        this.paused = false;

        try {
            DataInputStream stream = GameResources.openEntry(resourceId, 9);
            this.dataLength = stream.readUnsignedShort();
            this.scriptData = new byte[this.dataLength];
            stream.readFully(this.scriptData);
            stream.close();
        }
        catch (Exception ex) {
        }

        this.delayCount = 0;
        this.child = null;
        this.actorY = 0;
        this.actorX = 0;
    }

    public final void advance() {
        // Each pending delay uses up one call with no step run.
        if (this.delayCount > 0) {
            this.delayCount--;
            return;
        }

        // A reader paused on a child resumes once that child has finished.
        if (this.child != null && this.child.finished) {
            this.paused = false;
            this.child = null;
        }

        if (this.paused) {
            return;
        }

        // Each step is a 4-byte block: opcode followed by three signed arguments
        do {
            // Turns the block index into a byte offset, so block 3 starts at byte 12.
            this.dataPos = this.blockIndex << 2;

            BattleScene.executeStep(
                this,
                this.scriptData[this.dataPos] & 255,
                this.scriptData[this.dataPos + 1],
                this.scriptData[this.dataPos + 2],
                this.scriptData[this.dataPos + 3]);

            // Moves on only while a whole next block fits. With 8 bytes, block 0 moves to block 1,
            // and running block 1 marks the reader finished.
            if (this.dataLength > (this.blockIndex + 1 << 2)) {
                this.blockIndex++;
            } else {
                this.finished = true;
            }
        }
        // In looping mode, one call runs steps until a step sets a delay or pauses, or the script
        // ends.
        while (this.looping && !this.finished && this.delayCount == 0 &&
               !this.paused);
    }
}
