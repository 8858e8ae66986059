package core;

public class SdkCore {
}
