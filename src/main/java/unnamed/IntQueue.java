package unnamed;

// Circular FIFO integer buffer
public final class IntQueue {
	private int[] buffer;
	private int head, tail;
	private int size;

	// Construct buffer, defaulting to 16 positions
	public IntQueue(int size) {
		if (size <= 0) {
			size = 16;
		}
		this.buffer = new int[size];
		clear();
	}

	// Reset buffer
	public final void clear() {
		this.size = this.head = this.tail = 0;
	}

	// Pop and return buffer tail
	public final int pop() {
		// Push and pop lock the same buffer; clear does not lock.
		synchronized (this.buffer) {
			// An empty queue returns 0, the same as a stored 0.
			if (this.size <= 0)
				return 0;
			int tmp = this.buffer[tail++];
			if (tail >= buffer.length) {
				tail = 0;
			}
			--this.size;
			return tmp;
		}
	}

	// Push value to buffer head
	public final boolean push(int value) {
		synchronized (this.buffer) {
			// A full queue rejects the value rather than overwriting the oldest.
			if (size >= this.buffer.length) {
				return false;
			}
			this.buffer[head++] = value;
			if (head >= this.buffer.length) {
				head = 0;
			}
			++this.size;
			return true;
		}
	}
}
