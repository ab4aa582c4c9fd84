public final class a {
    public static int[][] a_6 = new int[4][];
}
