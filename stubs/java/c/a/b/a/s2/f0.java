/* Stand-in (stubs/) for the player library's progressive media source: a DataSource factory and an item. */
package c.a.b.a.s2;

import c.a.b.a.i1;
import c.a.b.a.v2.m;
import c.a.b.a.v2.p;

import java.io.IOException;

public final class f0 {
    private final m.a_2 factory;
    private final i1 item;

    private f0(m.a_2 factory, i1 item) {
        this.factory = factory;
        this.item = item;
    }

    /** Makes a DataSource from the factory and opens it on the item's URI. */
    public m open() throws IOException {
        m source = factory.a();
        try {
            source.e(new p(item.uri));
        } catch (IOException e) {
            source.close();
            throw e;
        }
        return source;
    }

    public static final class b_2 {
        private final m.a_2 factory;

        public b_2(m.a_2 factory) {
            this.factory = factory;
        }

        public f0 a(i1 item) {
            return new f0(factory, item);
        }
    }
}
