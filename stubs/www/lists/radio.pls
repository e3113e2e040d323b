[playlist]
NumberOfEntries=2
File2=../songs/track3.mp3
File1=http://radio.example.com:8000/stream
Title1=Bollywood Radio
Length1=-1
Version=2
