package network;

/** A REST service of an integration server, declared as a Retrofit interface. */
public interface ApiService {
}
