[playlist]
File1=https://api.backend.example/files/stream3.mp3
Title1=OA Radio Three
File2=https://api.backend.example/files/stream4.mp3
Title2=OA Radio Four
File3=https://api.backend.example/files/stream5.mp3
Title3=OA Radio Five
NumberOfEntries=3
Version=2
