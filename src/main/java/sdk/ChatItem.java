package sdk;

public interface ChatItem {
}
