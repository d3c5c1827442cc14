import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Panel {
    public int id;
    public int flags;
    public static int errorCode;
    public static MusicPlayer loader;
    public int[] ints;
    public String text;
    public static int tileBase;
    public static int[] tileFlags;
    public static String errorState;
    public static int mapWidth;
    public static int mapHeight;
    public int size;
    public boolean active;
    public boolean visible;
    public int capacity;
    public int offsetY2;
    public static int cellSize;
    public static int cursorInGroupB;
    public static int cursorMode;
    public static Image[] images;
    public static Graphics[] graphicsBuffers;
    public static byte bufferIndex;
    public int[] params;
    public static Panel emptyFont;
    public static HttpConnection connection;
    public static OutputStream outStream;
    public static byte[] header;
    public static byte[] body;
    public static Object lock;
    public Object value;

    /**
     * Se connecte au serveur, envoie les données et lit la réponse
     */
    public static int downloadData() {
        int err = 0;
        InputStream in = null;
        try {
        /* Initialisation de la connexion via un thread */
        startWorker();

        GameMidlet.instance.gameScreen.requestRepaint();

        /* Attente de l'arrivée de la réponse */
        int i = 0;
        while (i++ < 20 && connection == null && outStream == null) {
            try {
                synchronized (lock) {

                    lock.wait(1000);
                }
            } catch (Exception ignored) {
                break;
            }
        }

        /* Test de la réponse */
        if (connection == null) {
            return 15;
        }

        /* Envoi des données  La connexion fonctionne */
        synchronized (emptyFont) {

            connection.setRequestProperty("Content-Length", "" + emptyFont.getDataLength());

            emptyFont.flushTo(outStream);
        }
        outStream.close();
        outStream = null;

        /* Réception des données */
        if (connection.getResponseCode() != 200) {
            connection.close();
            return err;
        }

        in = connection.openInputStream();

        Panel tmp;
        try {
            while ((tmp = readChunk(in)) != null) {
                switch (tmp.capacity) {
                    case 4: {
                        switch ((Integer) tmp.value) {
                            case 401: {
                                /* Réponse */
                                tmp = readChunk(in);
                                err = (Integer) tmp.value;

                                /* Into le néant */
                                tmp = readChunk(in);
                                break;
                            }

                            case 26: {
                                if ((tmp = readChunk(in)).capacity == 27 && tmp.offsetY2 < 1000) {
                                    header = (byte[]) tmp.value;
                                    return err;
                                }

                                break;
                            }

                            case 36: {
                                if ((tmp = readChunk(in)).capacity == 32 && tmp.offsetY2 < 1000) {
                                    body = (byte[]) tmp.value;

                                    return err;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            err = 9;
        }
        return err;
        } catch (Exception e) {
            err = 15;
        } finally {
            try {
                if (connection != null && in != null) {
                    in.close();
                }
                if (connection != null && outStream != null) {
                    outStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            connection = null;
            outStream = null;
        }

        return err;
    }

    public static void startWorker() {
        (new ServerThread(0)).start();
    }

    /**
     * Retourne un tableau d'octets déchiffé à l'aide de la clé
     */
    public static byte[] decryptBytes(byte[] key, byte[] value) {
        int iKey = 0;
        for (int i = 5; i >= 0; i--) {
            iKey *= 256;
            iKey += key[i];
        }

        Random random = new Random(iKey);
        byte[] fin = new byte[value.length];

        for (int i = 0; i < value.length; i++) {
            byte test = (byte) (random.nextInt() & 0xFF);
            fin[i] = (byte) (value[i] ^ test);
        }

        return fin;
    }

    public static HttpConnection setConnection(HttpConnection conn) {
        return connection = conn;
    }

    public static HttpConnection getConnection() {
        return connection;
    }

    public static OutputStream setOutputStream(OutputStream outstream) {
        return outStream = outstream;
    }


    /**
     * Teste une case si elle est occupée par une unité ennemie et lui inflige des dégâts si nécessaire
     */
    public static boolean probeCell(int x, int y, int attackType, int damage) {
        boolean touched = false;
        switch (attackType) {
            case 6: {
                int id;
                if ((id = findUnit(x, y)) >= 0) {
                    if (applyDamage(id, damage))
                        touched = true;
                }
            }
            break;
            default:
                break;
        }

        drawMap(x - cursorInGroupB + (cellSize / 2) - 3, y - cursorMode + (cellSize / 2) - 1, 3, 4);

        return touched;
    }

    /**
     * Vérifie si un mouvement est possible
     */
    public static int checkCollision(int x, int y, int direction, int z) {
        int collision = 0;
        if (x < 0 || y < 0 || x > mapWidth || y > mapHeight) {
            return 1;
        } // une unité est tjs dans la carte

        // Remplir les mur des cases caractéristiques
        int from = -1;
        int to = -1;
        int intof = -1;
        int intot = -1;
        int froma = -1;
        int toLoc = 0;
        int fromLoc = 0;
        int threshold = 0;
        switch (direction) {

            case 2: {
                from = getTileAt(x - 1, y, 3);
                to = getTileAt(x, y, 2);
                fromLoc = x - 1;
                toLoc = y;
            }
            break;

            case 0: {
                from = getTileAt(x + 1, y, 3);
                to = getTileAt(x + 1, y, 2);
                fromLoc = x + 1;
                toLoc = y;
            }
            break;

            case 1: {
                from = getTileAt(x, y + 1, 3);
                froma = getTileAt(x, y + 1, 1);
                fromLoc = x;
                toLoc = y + 1;
            }
            break;

            case 3: {
                from = getTileAt(x, y - 1, 3);
                froma = getTileAt(x, y, 1);
                toLoc = y - 1;
                fromLoc = x;
            }
            break;

            case 5: {
                from = getTileAt(x - 1, y + 1, 3);
                froma = getTileAt(x, y + 1, 1);
                intof = getTileAt(x - 1, y + 1, 1);
                to = getTileAt(x, y + 1, 2);
                intot = getTileAt(x, y, 2);
                toLoc = y + 1;
                fromLoc = x - 1;
            }
            break;
            case 7: {
                from = getTileAt(x + 1, y - 1, 3);
                froma = getTileAt(x, y, 1);
                intof = getTileAt(x + 1, y, 1);
                intot = getTileAt(x + 1, y - 1, 2);
                to = getTileAt(x + 1, y, 2);
                fromLoc = x + 1;
                toLoc = y - 1;
                break;
            }

            case 4: {
                from = getTileAt(x + 1, y + 1, 3);
                froma = getTileAt(x, y + 1, 1);
                intof = getTileAt(x + 1, y + 1, 1);
                to = getTileAt(x + 1, y, 2);
                intot = getTileAt(x + 1, y + 1, 2);
                fromLoc = x + 1;
                toLoc = y + 1;
            }
            break;
            case 6: {
                from = getTileAt(x - 1, y - 1, 3);
                froma = getTileAt(x, y, 1);
                intof = getTileAt(x - 1, y, 1);
                to = getTileAt(x, y, 2);
                intot = getTileAt(x, y - 1, 2);
                fromLoc = x - 1;
                toLoc = y - 1;
            }
            break;
        }

        // Hauteur -1 : recherche de chemin, seuil plus tolérant
        if (z == -1) {
            threshold = 1;
            z = 0;
        }

        if (getTileParam1(from) - (z / 7) > threshold) {
            collision = 4;
        }

        if (getCost(findUnit(fromLoc, toLoc), true) - z >= threshold) {
            collision = 6;
        }

        if (fromLoc < 0 | toLoc < 0 | fromLoc >= mapWidth | toLoc >= mapHeight) {
            collision = 1;
        }

        if (getTileParam1(froma) - (z / 7) > threshold | getTileParam1(intof) - (z / 7) > threshold) {
            collision = 2;
        }

        if (getTileParam1(to) - (z / 7) > threshold | getTileParam1(intot) - (z / 7) > threshold) {
            collision = 3;
        }

        return collision;
    }

    /**
     * Cartographie le chemin
     *
     * @param x1    cellule de départ
     * @param y1    cellule de départ
     * @param z1    hauteur de départ
     * @param targetX cellule d'arrivée
     * @param targetY cellule d'arrivée
     * @param weaponRange hauteur d'arrivée
     * @param shade si vrai, une case occupée n'arrête pas le tracé
     * @param result si non null, reçoit la case d'arrêt, la hauteur, la direction et la collision ; si null, le tracé s'arrête à la cible
     * @return vrai si la cible est atteinte
     */
    public static boolean traceLine(int x1, int y1, int z1, int targetX, int targetY, int weaponRange, boolean shade, int[] result) {

        boolean retour = false;
        int collision = 0;
        int direction = -1;

        int posX;
        int posY;

        int fdx;
        int fdy;
        int stepX;
        int stepy;
        int stepZ;
        int posZ;

        int lastX;
        int lastY;

        int dx = targetX - x1;
        int dy = targetY - y1;

        if (dx == 0 & dy == 0) {
            return true;
        } // La source est la cible

        int smoothing = 4;

        if (abs(dx) > abs(dy)) {
            stepy = (dy * 100 / abs(dx)) / smoothing;
            stepX = dx > 0 ? 100 / smoothing : -100 / smoothing;
            stepZ = (weaponRange - z1) * 100 / smoothing / abs(dx);
        } else {
            stepX = (dx * 100 / abs(dy)) / smoothing;
            stepy = dy > 0 ? 100 / smoothing : -100 / smoothing;
            stepZ = (weaponRange - z1) * 100 / smoothing / abs(dy);

        }

        posX = x1 * 100;
        posY = y1 * 100;
        posZ = z1 * 100;

        lastX = x1;
        lastY = y1;

        while (true) {
            posX += stepX;
            posY += stepy;
            posZ += stepZ;

            fdx = (posX + 50) / 100;
            fdy = (posY + 50) / 100;

            // Plus haut que le max
            if (posZ > 28 * 100) {
                retour = false;
                break;
            }

            // Trop bas... pas possible
            if (posZ < 0) {
                retour = false;
                break;
            }

            // Les deux sont elle valides
            if (!((direction = getDirection(lastX, lastY, fdx, fdy)) == -1)) {

                collision = checkCollision(lastX, lastY, direction, (posZ + 50) / 100);
                // Si il y a une collision...
                if (collision == 2 | collision == 3 | collision == 4) {
                    retour = false;
                    break;
                }

                // On est pas obligé de s'arrêter si on rencontre un obstacle !
                else if (collision == 6 & !shade) {
                    if (fdx == targetX & fdy == targetY) {
                        retour = true;
                        break;
                    } else {
                        retour = false;
                        break;
                    }
                }
            }

            //Si arrivé, pas d'arêt
            if (result == null && fdx == targetX & fdy == targetY) {
                retour = true;
                break;
            }
            // Sortie de la carte
            if (fdx < 0 | fdy < 0 | fdx > mapWidth - 1 | fdy > mapHeight - 1) {
                retour = false;
                break;
            }

            lastX = fdx;
            lastY = fdy;
        }

        // Point d'arrêt du tracé
        if (result != null) {
            result[0] = fdx;
            result[1] = fdy;
            result[2] = (posZ + 50) / 100;

            result[3] = direction;
            result[4] = collision;
        }

        return retour;
    }

    /**
     * Algorithme qui cherche le chemin le plus court Lee-Moore
     *
     * @param originX coordonnées de départ
     * @param originY coordonnées de départ
     * @param targetX coordonnées d'arrivées
     * @param targetY coordonnées d'arrivées
     * @param result tableau de direction
     */
    public static int findPath(int originX, int originY, int targetX, int targetY, byte[] result) {

        int w = mapWidth + 2; // Largeur + overflow par rapport à la grille
        int h = mapHeight + 2; // Hauteur + overflow par rapport à la grille
        byte[] grid = new byte[w * h]; // La grille de Lee-Moore

        // Si l'origine est égale à la destination : pas d'algo
        if (originX == targetX & originY == targetY) {
            return 0;
        }

        //Code erreur unités
        final byte NOT_OVERRIDABLE = 127; // Unité montagne ou ennemi
        final byte END = 125; // destination
        final byte START = 0; // origine
        final byte EMPTY = 126; // case inoccupée

        // Remplir le tableau handmade des occupations
        for (int i = 0; i < grid.length; i++) {
            grid[i] = EMPTY;
        }

        // Marquer les cases infranchissables
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                if (getTile(x, y) == -1) {

                    grid[(y + 1) * w + (x + 1)] = NOT_OVERRIDABLE;
                }
            }
        }

        // Placage des entrées dans la grid
        grid[(originX + 1) + (originY + 1) * w] = START;
        grid[(targetX + 1) + (targetY + 1) * w] = END;

        // Faire pousser l'algo
        int i;
        boolean found = false;

        // Propagation des distances depuis l'origine
        for (i = 0; i < 60 && !found; i++) {

            // Matrice des case
            for (int y = 1; y < h - 1 && !found; y++) {
                for (int x = 1; x < w - 1 && !found; x++) {

                    byte cell = grid[y * w + x];
                    if (cell == i) {
                        int x1 = x - 1;
                        int y1 = y - 1;

                        if (grid[y * w + (x + 1)] == EMPTY && checkCollision(x1, y1, 0, -1) == 0) // vers la droite
                            grid[y * w + (x + 1)] = (byte) (i + 1);

                        if (grid[(y + 1) * w + x] == EMPTY && checkCollision(x1, y1, 1, -1) == 0) // vers le bas
                            grid[(y + 1) * w + x] = (byte) (i + 1);

                        if (grid[y * w + (x - 1)] == EMPTY && checkCollision(x1, y1, 2, -1) == 0) // vers la gauche
                            grid[y * w + (x - 1)] = (byte) (i + 1);

                        if (grid[(y - 1) * w + x] == EMPTY && checkCollision(x1, y1, 3, -1) == 0) // vers le haut
                            grid[(y - 1) * w + x] = (byte) (i + 1);

                        if (grid[y * w + (x + 1)] == END && checkCollision(x1, y1, 0, -1) == 0) // vers la droite
                            found = true;

                        if (grid[y * w + (x - 1)] == END && checkCollision(x1, y1, 2, -1) == 0) // vers la gauche
                            found = true;

                        if (grid[(y + 1) * w + x] == END && checkCollision(x1, y1, 1, -1) == 0) // vers le bas
                            found = true;

                        if (grid[(y - 1) * w + x] == END && checkCollision(x1, y1, 3, -1) == 0) // vers le haut
                            found = true;

                    }
                }
            }
        }

        if (found) {
            int[] path = new int[(i * 2) + 2];

            for (int n = 0; n < path.length; n++) {
                path[n] = -1;
            }

            // On part à l'envers
            int x = targetX + 1;
            int y = targetY + 1;
            int x1 = targetX + 1;
            int y1 = targetY + 1;
            byte min = NOT_OVERRIDABLE;
            int k = 0;

            path[k++] = targetX;
            path[k++] = targetY;

            boolean up = false;
            while (!up) {
                int x0 = x - 1;
                int y0 = y - 1;

                if (x + 1 <= w - 1) {
                    if (checkCollision(x0 + 1, y0, 2, -1) == 0) {
                        if (grid[y * w + (x + 1)] < min) {
                            x1 = x + 1;
                            y1 = y;
                            min = grid[y * w + (x + 1)];
                        }
                    }
                }

                if (x - 1 >= 1) {
                    if (checkCollision(x0 - 1, y0, 0, -1) == 0) {
                        if (grid[y * w + (x - 1)] < min) {
                            x1 = x - 1;
                            y1 = y;
                            min = grid[y * w + (x - 1)];
                        }
                    }
                }

                if (y + 1 <= h - 1) {
                    if (checkCollision(x0, y0 + 1, 3, -1) == 0) {
                        if (grid[(y + 1) * w + x] < min) {
                            x1 = x;
                            y1 = y + 1;
                            min = grid[(y + 1) * w + x];
                        }
                    }
                }

                if (y - 1 >= 1) {
                    if (checkCollision(x0, y0 - 1, 1, -1) == 0) {
                        if (grid[(y - 1) * w + x] < min) {
                            x1 = x;
                            y1 = y - 1;
                            min = grid[(y - 1) * w + x];
                        }
                    }
                }

                // Origine atteinte
                if (grid[y1 * w + x1] == START) {
                    up = true;
                }

                // Continue the process
                path[k] = x1 - 1;
                path[k + 1] = y1 - 1;

                // Shift the xstart
                x = x1;
                y = y1;
                k = k + 2;

                if (k > grid.length) {
                    up = true;
                }

            }

            for (int u = 0, k1 = path.length; u < i; u++) {
                //  apply reverse direction
                result[u] = (byte) getDirection(path[k1 - 2], path[k1 - 1], path[k1 - 4], path[k1 - 3]);
                k1 = k1 - 2;
            }

            return i;
        }

        return 0;
    }

    /**
     * Retourne la direction entre les deux casse
     * 0:droite  2:gauche  1:bas  3:haut
     *
     * @param originX Coordonnées de départ
     * @param originY Coordonnées de départ
     * @param destX   Coordonnées d'arrivée
     * @param destY   Coordonnées d'arrivée
     * @return int la direction par rapport à l'origine
     */
    public static int getDirection(int originX, int originY, int destX, int destY) {
        final int UNDEFINED = -1;
        int direction = UNDEFINED;
        //TODO : optimiser cette série de tests

        if (destX > originX & destY == originY) direction = 0;

        if (destX > originX & destY > originY) direction = 4;

        if (destX == originX & destY > originY) direction = 1;

        if (destX < originX & destY > originY) direction = 5;

        if (destX < originX & destY == originY) direction = 2;

        if (destX < originX & destY < originY) direction = 6;

        if (destX == originX & destY < originY) direction = 3;

        if (destX > originX & destY < originY) direction = 7;

        return direction;
    }

    /**
     * Retourne seulement un angle droit
     * @return 0:droite  2:gauche  1:bas  3:haut
     */
    public static int getCoarseDirection(int originX, int originY, int destX, int destY) {
        int direction = -1;
        int x = destX - originX;
        int y = destY - originY;

        if (x != 0 | y != 0) {
            direction = abs(x) > abs(y) ? x > 0 ? 0 : 2 : y > 0 ? 1 : 3;
        }
        return direction;
    }

    // Resolution 4
    public static int clampStep(int store, int value) {
        int r;

        int bgIdmax = value - store;
        if (bgIdmax > 0) {
            r = bgIdmax <= abs(bgIdmax - 4) ? bgIdmax : bgIdmax - 4;
        } else {
            r = abs(bgIdmax) <= abs(bgIdmax + 4) ? bgIdmax : bgIdmax + 4;
        }
        return r;
    }

    public static int abs(int number) {
        return number < 0 ? -number : number;

    }

    public static int sqrt(int n) throws NumberFormatException {
        if (n < 0 || n > 16777216) {
            throw new NumberFormatException("Illegal sqrt argument. Value: " + n);
        }

        int tmp;
        int result = 0;
        int lsNumberFormatValue = 16777216;

        do {
            tmp = result + lsNumberFormatValue;

            if (tmp <= n) {
                n -= tmp;
                result = tmp + lsNumberFormatValue;
            }

            result >>>= 1;
        } while ((lsNumberFormatValue >>>= 2) != 0);

        if (n > result) {
            result++;
        }

        return result;
    }

    /**
     * Returns the distance between two squares
     */
    public static int distance(int originX, int originY, int destX, int destY) {
        return sqrt(abs((destX - originX) * (destX - originX)) + abs((destY - originY) * (destY - originY)));
    }

}
