package actions;

import android.content.Context;

import app.feed.action.TransactionFormatter;
import app.model.Transaction;

/** Maps an action's transaction type (and integration app) to how it is named. */
public final class ActionTypeMapper {
    private ActionTypeMapper() {
    }

    public static Factory getFactory(int type) {
        return new Factory(TransactionFormatter.Companion.factoryForType(type));
    }

    public static final class Factory {
        private final TransactionFormatter formatter;

        Factory(TransactionFormatter formatter) {
            this.formatter = formatter;
        }

        /** The names of this type of action made by the given integration app (providerId). */
        public Descriptors create(Context context, String providerId) {
            return new Descriptors(formatter.createHandler(context, providerId));
        }
    }

    public static final class Descriptors {
        private final TransactionFormatter.Handler handler;

        Descriptors(TransactionFormatter.Handler handler) {
            this.handler = handler;
        }

        public Descriptor getDescriptor(Transaction transaction) {
            return new Descriptor(handler.withTxn(transaction));
        }
    }

    public static final class Descriptor {
        private final TransactionFormatter.Handler handler;

        Descriptor(TransactionFormatter.Handler handler) {
            this.handler = handler;
        }

        /** What kind of action it is ("Approval", the app's name ...). */
        public String getTypeName() {
            return handler.getTypeName();
        }
    }
}
